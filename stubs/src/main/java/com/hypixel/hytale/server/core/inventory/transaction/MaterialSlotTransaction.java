// Stand-in for the Hytale server API (not the real server): a material taken out of one slot.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class MaterialSlotTransaction extends SlotTransaction {
    private final ItemStack output;

    public MaterialSlotTransaction(ItemStack output) {
        super(true);
        this.output = output;
    }

    /** The stack taken out of the slot. */
    public ItemStack getOutput() {
        return output;
    }
}
