// Stand-in for the Hytale server API (not the real server): result of a change to one slot.
package com.hypixel.hytale.server.core.inventory.transaction;

public class ItemStackSlotTransaction extends SlotTransaction {
    public ItemStackSlotTransaction(boolean succeeded) {
        super(succeeded);
    }
}
