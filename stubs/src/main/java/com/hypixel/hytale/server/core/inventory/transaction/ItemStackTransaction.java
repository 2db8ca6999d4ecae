// Stand-in for the Hytale server API (not the real server): result of adding a stack across slots.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

public class ItemStackTransaction {
    private final boolean succeeded;
    @Nullable
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, @Nullable ItemStack remainder) {
        this.succeeded = succeeded;
        this.remainder = remainder;
    }

    public boolean succeeded() {
        return succeeded;
    }

    /** What could not be added; null when everything was. */
    @Nullable
    public ItemStack getRemainder() {
        return remainder;
    }
}
