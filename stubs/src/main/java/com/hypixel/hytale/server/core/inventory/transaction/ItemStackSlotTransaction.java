// Stand-in for the Hytale server API (not the real server): result of a change to one slot.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackSlotTransaction extends SlotTransaction {
    public ItemStackSlotTransaction(boolean succeeded, short slot, ItemStack before, ItemStack after, ItemStack output) {
        super(succeeded, slot, before, after, output);
    }
}
