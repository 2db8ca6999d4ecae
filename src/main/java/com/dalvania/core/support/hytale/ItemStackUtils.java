package com.dalvania.core.support.hytale;

import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * Item stack helpers. Stacks are immutable: every "with" returns a new stack, or the same one
 * when nothing changes.
 */
public final class ItemStackUtils {
    private ItemStackUtils() {
    }

    /** False for equal stacks and for two empty ones (null or empty). */
    public static boolean changed(@Nullable ItemStack previous, @Nullable ItemStack updated) {
        if (ItemStack.isEmpty(previous) && ItemStack.isEmpty(updated)) {
            return false;
        }
        return !Objects.equals(previous, updated);
    }

    /**
     * Compare-and-swap: writes updated only while the slot still holds previous. True only when
     * something was written.
     */
    public static boolean replaceSlotIfChanged(@Nullable ItemContainer container, short slot,
                                               @Nullable ItemStack previous, @Nullable ItemStack updated) {
        if (!validSlot(container, slot) || !changed(previous, updated)) {
            return false;
        }
        return container.replaceItemStackInSlot(slot, previous, updated).succeeded();
    }

    /**
     * Writes updated into the slot whatever it holds now, when it differs from previous. True only
     * when something was written.
     */
    public static boolean setSlotIfChanged(@Nullable ItemContainer container, short slot,
                                           @Nullable ItemStack previous, @Nullable ItemStack updated) {
        if (!validSlot(container, slot) || !changed(previous, updated)) {
            return false;
        }
        return container.setItemStackForSlot(slot, updated).succeeded();
    }

    /**
     * parent with its embedded container rebuilt to capacity slots holding items (padded with
     * empty slots or cut to capacity). Null for an empty parent or a capacity below 1.
     */
    @Nullable
    public static ItemStack withEmbeddedInventory(@Nullable ItemStack parent, short capacity, @Nullable ItemStack[] items) {
        if (ItemStack.isEmpty(parent) || capacity < 1) {
            return null;
        }
        BsonDocument metadata = parent.getMetadata();
        // Other entries of an existing container document are kept.
        BsonDocument container = metadata != null
                && metadata.get(ItemStackItemContainer.CONTAINER_CODEC.getKey()) instanceof BsonDocument existing
                ? existing.clone() : new BsonDocument();
        ItemStack[] slots = Arrays.copyOf(items != null ? items : new ItemStack[0], capacity);
        for (int i = 0; i < slots.length; i++) {
            if (ItemStack.isEmpty(slots[i])) {
                slots[i] = null;
            }
        }
        ItemStackItemContainer.CAPACITY_CODEC.put(container, capacity);
        ItemStackItemContainer.ITEMS_CODEC.put(container, slots);
        return parent.withMetadata(ItemStackItemContainer.CONTAINER_CODEC.getKey(), container);
    }

    /** The stack's own metadata document (read only), or null. */
    @Nullable
    public static BsonDocument getMetadataDocument(@Nullable ItemStack stack) {
        return stack != null ? stack.getMetadata() : null;
    }

    @Nonnull
    public static ItemStack withoutMetadataKeys(@Nonnull ItemStack stack, @Nullable Collection<String> keys) {
        BsonDocument metadata = stack.getMetadata();
        if (metadata == null || keys == null) {
            return stack;
        }
        ItemStack result = stack;
        for (String key : keys) {
            if (key != null && metadata.containsKey(key)) {
                result = result.withMetadata(key, null);
            }
        }
        return result;
    }

    @Nonnull
    public static ItemStack withDisplayMetadata(@Nonnull ItemStack stack, @Nullable ItemDisplayMetadata display) {
        String key = ItemDisplayMetadata.KEYED_CODEC.getKey();
        return stack.withMetadata(key, display != null ? ItemDisplayMetadata.KEYED_CODEC.getCodec().encode(display) : null);
    }

    private static boolean validSlot(@Nullable ItemContainer container, short slot) {
        return container != null && slot >= 0 && slot < container.getCapacity();
    }
}
