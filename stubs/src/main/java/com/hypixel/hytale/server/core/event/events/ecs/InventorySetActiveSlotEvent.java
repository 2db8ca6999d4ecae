// Stand-in for the Hytale server API (not the real server): sent to an entity whose active hotbar slot changed.
package com.hypixel.hytale.server.core.event.events.ecs;

public class InventorySetActiveSlotEvent {
    private final int previousSlot;
    private final int newSlot;

    public InventorySetActiveSlotEvent(int previousSlot, int newSlot) {
        this.previousSlot = previousSlot;
        this.newSlot = newSlot;
    }

    public int getPreviousSlot() { return previousSlot; }

    public int getNewSlot() { return newSlot; }
}
