// Stand-in for the Hytale server API (not the real server): several containers seen as one, slots numbered part after part.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterActionType;

import java.util.LinkedHashSet;
import java.util.Set;

public class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] parts;
    private final Set<ItemContainer> dirty = new LinkedHashSet<>();

    public CombinedItemContainer(ItemContainer... parts) {
        this.parts = parts.clone();
        for (ItemContainer part : this.parts) part.registerChangeEvent(p -> super.changed());
    }

    @Override
    public short getCapacity() {
        int capacity = 0;
        for (ItemContainer part : parts) capacity += part.getCapacity();
        return (short) capacity;
    }

    private ItemContainer partOf(short[] slot) {
        for (ItemContainer part : parts) {
            if (slot[0] < part.getCapacity()) return part;
            slot[0] -= part.getCapacity();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    protected ItemStack read(short slot) {
        short[] local = {slot};
        return partOf(local).getItemStack(local[0]);
    }

    @Override
    protected void write(short slot, ItemStack stack) {
        short[] local = {slot};
        ItemContainer part = partOf(local);
        part.write(local[0], stack);
        synchronized (dirty) {
            dirty.add(part);
        }
    }

    /** Each changed part notifies its own listeners, which in turn notify this container's. */
    @Override
    protected void changed() {
        ItemContainer[] changed;
        synchronized (dirty) {
            changed = dirty.toArray(ItemContainer[]::new);
            dirty.clear();
        }
        for (ItemContainer part : changed) part.changed();
    }

    @Override
    public boolean isAllowed(FilterActionType action, short slot, ItemStack stack) {
        if (!inRange(slot) || !super.isAllowed(action, slot, stack)) return false;
        short[] local = {slot};
        return partOf(local).isAllowed(action, local[0], stack);
    }
}
