// Stand-in for the Hytale server API (not the real server): a live view of the container embedded in an item stack's metadata.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.bson.BsonDocument;

import javax.annotation.Nullable;
import java.util.Arrays;

/** Metadata layout: {"Container": {"Capacity": n, "Items": [stack or null, ...]}}; Items may be shorter than Capacity. */
public class ItemStackItemContainer extends ItemContainer {
    public static final KeyedCodec<BsonDocument> CONTAINER_CODEC = new KeyedCodec<>("Container", Codec.BSON_DOCUMENT);
    public static final KeyedCodec<Short> CAPACITY_CODEC = new KeyedCodec<>("Capacity", Codec.SHORT);
    public static final KeyedCodec<ItemStack[]> ITEMS_CODEC = new KeyedCodec<>("Items", new ArrayCodec<>(ItemStack.CODEC, ItemStack[]::new));

    private final ItemContainer parent;
    private final short parentSlot;

    private ItemStackItemContainer(ItemContainer parent, short parentSlot) {
        this.parent = parent;
        this.parentSlot = parentSlot;
    }

    /** Throws when the slot holds no stack or the stack has no embedded container. */
    public static ItemStackItemContainer getContainer(ItemContainer parent, short slot) {
        ItemStack stack = parent.getItemStack(slot);
        if (ItemStack.isEmpty(stack)) throw new IllegalStateException("no item in slot " + slot);
        if (stack.getFromMetadataOrNull(CONTAINER_CODEC) == null) throw new IllegalStateException(stack.getItemId() + " has no container");
        return new ItemStackItemContainer(parent, slot);
    }

    /** Creates an empty container of that capacity when none exists; an existing one is returned as is (never grown). */
    public static ItemStackItemContainer ensureContainer(ItemContainer parent, short slot, short capacity) {
        ItemStack stack = parent.getItemStack(slot);
        if (ItemStack.isEmpty(stack)) throw new IllegalStateException("no item in slot " + slot);
        if (stack.getFromMetadataOrNull(CONTAINER_CODEC) == null) {
            BsonDocument container = new BsonDocument();
            CAPACITY_CODEC.put(container, capacity);
            ITEMS_CODEC.put(container, new ItemStack[0]);
            parent.setItemStackForSlot(slot, stack.withMetadata(CONTAINER_CODEC.getKey(), container), false);
        }
        return new ItemStackItemContainer(parent, slot);
    }

    @Nullable
    private BsonDocument document() {
        ItemStack stack = parent.getItemStack(parentSlot);
        return stack != null ? stack.getFromMetadataOrNull(CONTAINER_CODEC) : null;
    }

    @Override
    public short getCapacity() {
        BsonDocument document = document();
        Short capacity = document != null ? CAPACITY_CODEC.getOrNull(document, EmptyExtraInfo.EMPTY) : null;
        return capacity != null ? capacity : 0;
    }

    @Override
    protected ItemStack read(short slot) {
        BsonDocument document = document();
        ItemStack[] items = document != null ? ITEMS_CODEC.getOrNull(document, EmptyExtraInfo.EMPTY) : null;
        return items != null && slot < items.length ? items[slot] : null;
    }

    /** Rewrites the parent stack's metadata through the parent container (its filters are not applied). */
    @Override
    protected void write(short slot, ItemStack stack) {
        ItemStack parentStack = parent.getItemStack(parentSlot);
        BsonDocument document = document();
        if (parentStack == null || document == null) throw new IllegalStateException("embedded container is gone");
        ItemStack[] items = ITEMS_CODEC.getOrNull(document, EmptyExtraInfo.EMPTY);
        items = Arrays.copyOf(items != null ? items : new ItemStack[0], Math.max(getCapacity(), items != null ? items.length : 0));
        items[slot] = stack;
        BsonDocument updated = document.clone();
        ITEMS_CODEC.put(updated, items);
        parent.setItemStackForSlot(parentSlot, parentStack.withMetadata(CONTAINER_CODEC.getKey(), updated), false);
    }
}
