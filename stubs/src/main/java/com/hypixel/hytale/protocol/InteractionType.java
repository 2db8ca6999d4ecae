// Stand-in for the Hytale server API (not the real server): the input kinds that start interaction chains.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary, Secondary, Ability1, Ability2, Ability3, Ability4, Use, Pick, HeldOffhand, Held, Wielding, SwapTo, SwapFrom
}
