// Stand-in for the Hytale server API (not the real server): result of a change to one slot.
package com.hypixel.hytale.server.core.inventory.transaction;

public class SlotTransaction {
    private final boolean succeeded;

    public SlotTransaction(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public boolean succeeded() {
        return succeeded;
    }
}
