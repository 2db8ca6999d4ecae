// Stand-in for the Hytale server API (not the real server): the live state of the running interaction, shared with the client.
package com.hypixel.hytale.protocol;

public class InteractionSyncData {
    public InteractionState state = InteractionState.NotFinished;
}
