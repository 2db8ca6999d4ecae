// Stand-in for the Hytale server API (not the real server): an immutable stack of items.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import org.bson.BsonDocument;
import org.bson.BsonValue;

import javax.annotation.Nullable;
import java.util.Objects;

public class ItemStack {
    public static final BuilderCodec<ItemStack> CODEC = BuilderCodec.builder(ItemStack.class, ItemStack::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (s, v) -> s.itemId = v, s -> s.itemId).add()
            .append(new KeyedCodec<>("Quantity", Codec.INTEGER), (s, v) -> s.quantity = v, s -> s.quantity).add()
            .append(new KeyedCodec<>("Durability", Codec.DOUBLE), (s, v) -> s.durability = v, s -> s.durability).add()
            .append(new KeyedCodec<>("MaxDurability", Codec.DOUBLE), (s, v) -> s.maxDurability = v, s -> s.maxDurability).add()
            .append(new KeyedCodec<>("Metadata", Codec.BSON_DOCUMENT), (s, v) -> s.metadata = normalize(v != null ? v.clone() : null), s -> s.metadata).add()
            .build();

    private String itemId;
    private int quantity = 1;
    private double durability;
    private double maxDurability;
    @Nullable
    private BsonDocument metadata;

    private ItemStack() {
    }

    /** One item with full durability (the item's MaxDurability). */
    public ItemStack(String itemId) {
        this(itemId, 1, maxDurabilityOf(itemId), maxDurabilityOf(itemId), null);
    }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, @Nullable BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = normalize(metadata != null ? metadata.clone() : null);
    }

    private static double maxDurabilityOf(String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item != null ? item.getMaxDurability() : 0.0;
    }

    @Nullable
    private static BsonDocument normalize(@Nullable BsonDocument metadata) {
        return metadata == null || metadata.isEmpty() ? null : metadata;
    }

    public static boolean isEmpty(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    public boolean isEmpty() {
        return itemId == null || itemId.isEmpty() || "Empty".equals(itemId) || quantity <= 0;
    }

    public String getItemId() {
        return itemId;
    }

    @Nullable
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    public int getQuantity() {
        return quantity;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public boolean isBroken() {
        return maxDurability > 0 && durability <= 0;
    }

    public boolean isUnbreakable() {
        return maxDurability <= 0;
    }

    /** How many of this stack fit in one slot: 1 for items with durability, else the item's MaxStack (default 100). */
    public int getMaxStack() {
        if (maxDurability > 0) return 1;
        Item item = getItem();
        return item != null ? item.getMaxStack() : Item.DEFAULT_MAX_STACK;
    }

    /** Same item, durability and metadata, and more than one fits in a slot. */
    public boolean isStackableWith(@Nullable ItemStack other) {
        return other != null && getMaxStack() > 1 && Objects.equals(itemId, other.itemId)
                && durability == other.durability && maxDurability == other.maxDurability && Objects.equals(metadata, other.metadata);
    }

    public ItemStack withDurability(double durability) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    /** The item's state variant (see Item "State"); throws when the item has no such state. */
    public ItemStack withState(String state) {
        Item item = getItem();
        String variant = item != null ? item.getItemIdForState(state) : null;
        if (variant == null) throw new IllegalArgumentException("item " + itemId + " has no state " + state);
        return new ItemStack(variant, quantity, durability, maxDurability, metadata);
    }

    /** A null value removes the key. */
    public ItemStack withMetadata(String key, @Nullable BsonValue value) {
        BsonDocument next = metadata != null ? metadata.clone() : new BsonDocument();
        if (value == null) next.remove(key);
        else next.put(key, value);
        return new ItemStack(itemId, quantity, durability, maxDurability, next);
    }

    /** The stack's own document (not a copy); null when there is none. */
    @Nullable
    public BsonDocument getMetadata() {
        return metadata;
    }

    @Nullable
    public <T> T getFromMetadataOrNull(KeyedCodec<T> codec) {
        return metadata != null ? codec.getOrNull(metadata, EmptyExtraInfo.EMPTY) : null;
    }

    public Message getDisplayName() {
        ItemDisplayMetadata display = getFromMetadataOrNull(ItemDisplayMetadata.KEYED_CODEC);
        if (display != null && display.getName() != null) return display.getName();
        Item item = getItem();
        return item != null ? item.getTranslationMessage() : Message.translation("server.items." + itemId + ".name");
    }

    public Message getDisplayDescription() {
        ItemDisplayMetadata display = getFromMetadataOrNull(ItemDisplayMetadata.KEYED_CODEC);
        if (display != null && display.getDescription() != null) return display.getDescription();
        Item item = getItem();
        return item != null ? item.getDescriptionMessage() : Message.translation("server.items." + itemId + ".description");
    }

    /** Only how a dropped item is animated; the stand-in draws nothing. */
    public void setOverrideDroppedItemAnimation(boolean overrideDroppedItemAnimation) {
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ItemStack s && quantity == s.quantity && durability == s.durability
                && maxDurability == s.maxDurability && Objects.equals(itemId, s.itemId) && Objects.equals(metadata, s.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, quantity, durability, maxDurability, metadata);
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity + (maxDurability > 0 ? " (durability " + durability + "/" + maxDurability + ")" : "")
                + (metadata != null ? " " + metadata.toJson() : "");
    }
}
