// Stand-in for the Hytale server API (not the real server): the state of a running interaction.
package com.hypixel.hytale.protocol;

public enum InteractionState {
    NotFinished, Finished, Failed, Skip
}
