// Stand-in for the Hytale server API (not the real server): slot storage with filters, change listeners and transactions.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterActionType;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterType;
import com.hypixel.hytale.server.core.inventory.container.filter.SlotFilter;
import com.hypixel.hytale.server.core.inventory.transaction.*;

import javax.annotation.Nullable;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Empty slots read as null. Operations signal failure through succeeded() and never throw. */
public abstract class ItemContainer {
    private FilterType globalFilter = FilterType.ALLOW_ALL;
    private final Map<FilterActionType, Map<Short, SlotFilter>> slotFilters = new EnumMap<>(FilterActionType.class);
    private final List<Consumer<ItemContainer>> listeners = new CopyOnWriteArrayList<>();

    public abstract short getCapacity();

    /** Raw slot read (slot is in range). */
    @Nullable
    protected abstract ItemStack read(short slot);

    /** Raw slot write without filters or events (slot is in range; null empties). */
    protected abstract void write(short slot, @Nullable ItemStack stack);

    protected boolean inRange(short slot) {
        return slot >= 0 && slot < getCapacity();
    }

    @Nullable
    public ItemStack getItemStack(short slot) {
        if (!inRange(slot)) return null;
        ItemStack stack = read(slot);
        return ItemStack.isEmpty(stack) ? null : stack;
    }

    /** Returns a handle that unregisters the listener. */
    public Runnable registerChangeEvent(Consumer<ItemContainer> listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    protected void changed() {
        for (Consumer<ItemContainer> listener : listeners) listener.accept(this);
    }

    public void setGlobalFilter(FilterType filter) {
        this.globalFilter = filter;
    }

    /** A null filter removes it. */
    public void setSlotFilter(FilterActionType action, short slot, @Nullable SlotFilter filter) {
        Map<Short, SlotFilter> filters = slotFilters.computeIfAbsent(action, a -> new HashMap<>());
        if (filter == null) filters.remove(slot);
        else filters.put(slot, filter);
    }

    /** Whether the global and slot filters allow the action; client drag-and-drop asks this too. */
    public boolean isAllowed(FilterActionType action, short slot, @Nullable ItemStack stack) {
        if (!globalFilter.allows(action)) return false;
        SlotFilter filter = slotFilters.getOrDefault(action, Map.of()).get(slot);
        return filter == null || filter.test(action, this, slot, stack);
    }

    /** Compare-and-swap without filters: succeeds only while the slot still holds expected. */
    public ItemStackSlotTransaction replaceItemStackInSlot(short slot, @Nullable ItemStack expected, @Nullable ItemStack replacement) {
        ItemStack before = getItemStack(slot);
        if (!inRange(slot) || !Objects.equals(before, ItemStack.isEmpty(expected) ? null : expected)) {
            return new ItemStackSlotTransaction(false);
        }
        write(slot, ItemStack.isEmpty(replacement) ? null : replacement);
        changed();
        return new ItemStackSlotTransaction(true);
    }

    public ItemStackSlotTransaction setItemStackForSlot(short slot, @Nullable ItemStack stack) {
        return setItemStackForSlot(slot, stack, true);
    }

    /** With filter: replacing a stack needs REMOVE, placing one needs ADD. */
    public ItemStackSlotTransaction setItemStackForSlot(short slot, @Nullable ItemStack stack, boolean filter) {
        ItemStack before = getItemStack(slot);
        ItemStack after = ItemStack.isEmpty(stack) ? null : stack;
        boolean ok = inRange(slot) && (!filter
                || (before == null || before.equals(after) || isAllowed(FilterActionType.REMOVE, slot, before))
                && (after == null || isAllowed(FilterActionType.ADD, slot, after)));
        if (!ok) return new ItemStackSlotTransaction(false);
        write(slot, after);
        changed();
        return new ItemStackSlotTransaction(true);
    }

    public SlotTransaction removeItemStackFromSlot(short slot) {
        ItemStack before = getItemStack(slot);
        if (before == null || !isAllowed(FilterActionType.REMOVE, slot, before)) {
            return new SlotTransaction(false);
        }
        write(slot, null);
        changed();
        return new SlotTransaction(true);
    }

    /** Free room for the stack in the slot (0 when it cannot go there at all). */
    private int roomFor(short slot, ItemStack stack, @Nullable ItemStack current, boolean filter) {
        if (filter && !isAllowed(FilterActionType.ADD, slot, stack)) return 0;
        if (current == null) return stack.getMaxStack();
        return current.isStackableWith(stack) ? Math.max(0, stack.getMaxStack() - current.getQuantity()) : 0;
    }

    public boolean canAddItemStackToSlot(short slot, @Nullable ItemStack stack, boolean allOrNothing, boolean filter) {
        if (ItemStack.isEmpty(stack) || !inRange(slot)) return false;
        int room = roomFor(slot, stack, getItemStack(slot), filter);
        return allOrNothing ? room >= stack.getQuantity() : room > 0;
    }

    /** Merges into matching stacks first, then fills empty slots; succeeds when everything was added. */
    public ItemStackTransaction addItemStack(@Nullable ItemStack stack, boolean allOrNothing, boolean fullStacks, boolean filter) {
        if (ItemStack.isEmpty(stack)) return new ItemStackTransaction(false, null);
        int remaining = stack.getQuantity();
        Map<Short, ItemStack> plan = new LinkedHashMap<>();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (short slot = 0; slot < getCapacity() && remaining > 0; slot++) {
                ItemStack current = getItemStack(slot);
                if ((pass == 0) == (current == null)) continue;
                int take = Math.min(remaining, roomFor(slot, stack, current, filter));
                if (take <= 0) continue;
                plan.put(slot, stack.withQuantity(take + (current != null ? current.getQuantity() : 0)));
                remaining -= take;
            }
        }
        ItemStack remainder = remaining > 0 ? stack.withQuantity(remaining) : null;
        if (allOrNothing && remainder != null) return new ItemStackTransaction(false, stack);
        plan.forEach(this::write);
        if (!plan.isEmpty()) changed();
        return new ItemStackTransaction(remainder == null, remainder);
    }

    public int countRemovableMaterial(MaterialQuantity material, boolean filter) {
        int count = 0;
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack current = getItemStack(slot);
            if (material.matches(current) && (!filter || isAllowed(FilterActionType.REMOVE, slot, current))) count += current.getQuantity();
        }
        return count;
    }

    public boolean canRemoveMaterials(List<MaterialQuantity> materials, boolean exactAmount, boolean filter) {
        return planMaterials(materials, filter, new HashMap<>()).succeeded();
    }

    public ListTransaction<MaterialTransaction> removeMaterials(List<MaterialQuantity> materials, boolean allOrNothing,
                                                               boolean exactAmount, boolean filter) {
        Map<Short, ItemStack> after = new HashMap<>();
        ListTransaction<MaterialTransaction> result = planMaterials(materials, filter, after);
        if (result.succeeded() || !allOrNothing) {
            after.forEach(this::write);
            if (!after.isEmpty()) changed();
            return result;
        }
        return new ListTransaction<>(false, List.of());
    }

    /** Plans removing each material in turn; slot contents after the plan go into after (null = emptied). */
    private ListTransaction<MaterialTransaction> planMaterials(List<MaterialQuantity> materials, boolean filter, Map<Short, ItemStack> after) {
        List<MaterialTransaction> list = new ArrayList<>();
        boolean all = true;
        for (MaterialQuantity material : materials) {
            int remaining = material.getQuantity();
            List<MaterialSlotTransaction> slots = new ArrayList<>();
            for (short slot = 0; slot < getCapacity() && remaining > 0; slot++) {
                ItemStack current = after.containsKey(slot) ? after.get(slot) : getItemStack(slot);
                if (!material.matches(current) || filter && !isAllowed(FilterActionType.REMOVE, slot, current)) continue;
                int take = Math.min(remaining, current.getQuantity());
                ItemStack rest = take < current.getQuantity() ? current.withQuantity(current.getQuantity() - take) : null;
                after.put(slot, rest);
                slots.add(new MaterialSlotTransaction(current.withQuantity(take)));
                remaining -= take;
            }
            all &= remaining <= 0;
            list.add(new MaterialTransaction(remaining <= 0, remaining, slots));
        }
        return new ListTransaction<>(all, list);
    }
}
