// Stand-in for the Hytale server API (not the real server): result of adding or removing a stack across slots.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;
import java.util.List;

public class ItemStackTransaction implements Transaction {
    private final boolean succeeded;
    private final ItemStack query;
    @Nullable
    private final ItemStack remainder;
    private final List<ItemStackSlotTransaction> slotTransactions;

    public ItemStackTransaction(boolean succeeded, ItemStack query, @Nullable ItemStack remainder, List<ItemStackSlotTransaction> slotTransactions) {
        this.succeeded = succeeded;
        this.query = query;
        this.remainder = remainder;
        this.slotTransactions = slotTransactions;
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    public ItemStack getQuery() {
        return query;
    }

    /** What could not be added/removed; null when everything was. */
    @Nullable
    public ItemStack getRemainder() {
        return remainder;
    }

    public List<ItemStackSlotTransaction> getSlotTransactions() {
        return slotTransactions;
    }
}
