// Stand-in for the Hytale server API (not the real server): a plain array-backed container.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class SimpleItemContainer extends ItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    @Override
    public short getCapacity() {
        return (short) slots.length;
    }

    @Override
    protected synchronized ItemStack read(short slot) {
        return slots[slot];
    }

    @Override
    protected synchronized void write(short slot, ItemStack stack) {
        slots[slot] = stack;
    }

    /** Adds what fits and drops the rest at the entity (printed as "dropped <stack>"). */
    public static boolean addOrDropItemStack(Store<EntityStore> store, Ref<EntityStore> ref, ItemContainer container, ItemStack stack) {
        if (ItemStack.isEmpty(stack)) return true;
        ItemStackTransaction transaction = container.addItemStack(stack, false, false, true);
        ItemStack remainder = transaction.getRemainder();
        if (ItemStack.isEmpty(remainder)) return true;
        if (ref == null || !ref.isValid()) return false;
        standin.ClientOutput.print("dropped " + remainder);
        return true;
    }

    public static boolean addOrDropItemStacks(Store<EntityStore> store, Ref<EntityStore> ref, ItemContainer container, List<ItemStack> stacks) {
        boolean ok = true;
        for (ItemStack stack : stacks) ok &= addOrDropItemStack(store, ref, container, stack);
        return ok;
    }
}
