// Stand-in for the Hytale server API (not the real server): the hand an interaction priority is asked for.
package com.hypixel.hytale.protocol;

public enum PrioritySlot {
    MainHand, OffHand
}
