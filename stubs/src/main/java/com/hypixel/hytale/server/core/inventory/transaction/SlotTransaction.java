// Stand-in for the Hytale server API (not the real server): result of a change to one slot.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

public class SlotTransaction implements Transaction {
    private final boolean succeeded;
    private final short slot;
    @Nullable
    private final ItemStack before;
    @Nullable
    private final ItemStack after;
    @Nullable
    private final ItemStack output;

    public SlotTransaction(boolean succeeded, short slot, @Nullable ItemStack before, @Nullable ItemStack after, @Nullable ItemStack output) {
        this.succeeded = succeeded;
        this.slot = slot;
        this.before = before;
        this.after = after;
        this.output = output;
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    public short getSlot() {
        return slot;
    }

    @Nullable
    public ItemStack getSlotBefore() {
        return before;
    }

    @Nullable
    public ItemStack getSlotAfter() {
        return after;
    }

    /** The stack taken out of the slot, if any. */
    @Nullable
    public ItemStack getOutput() {
        return output;
    }
}
