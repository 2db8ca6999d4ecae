// Stand-in for the Hytale server API (not the real server): a quantity of a material, matched by item id, resource type or tag.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.ItemResourceType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import org.bson.BsonDocument;

import javax.annotation.Nullable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class MaterialQuantity {
    /** JSON: "ItemId" | "ResourceTypeId" | "Tag", "Quantity" (default 1), optional "Metadata", "ExcludedItemIds". */
    public static final BuilderCodec<MaterialQuantity> CODEC = BuilderCodec.builder(MaterialQuantity.class, MaterialQuantity::new)
            .append(new KeyedCodec<>("ItemId", Codec.STRING), (m, v) -> m.itemId = v, m -> m.itemId).add()
            .append(new KeyedCodec<>("ResourceTypeId", Codec.STRING), (m, v) -> m.resourceTypeId = v, m -> m.resourceTypeId).add()
            .append(new KeyedCodec<>("Tag", Codec.STRING), (m, v) -> {
                m.tag = v;
                m.tagIndex = v != null ? AssetRegistry.getOrCreateTagIndex(v) : -1;
            }, m -> m.tag).add()
            .append(new KeyedCodec<>("Quantity", Codec.INTEGER), (m, v) -> m.quantity = v, m -> m.quantity).add()
            .append(new KeyedCodec<>("Metadata", Codec.BSON_DOCUMENT), (m, v) -> m.metadata = v, m -> m.metadata).add()
            .append(new KeyedCodec<>("ExcludedItemIds", Codec.STRING_ARRAY), (m, v) -> m.excludedItemIds = v != null ? List.of(v) : null,
                    m -> m.excludedItemIds != null ? m.excludedItemIds.toArray(String[]::new) : null).add()
            .build();

    @Nullable
    private String itemId;
    @Nullable
    private String resourceTypeId;
    @Nullable
    private String tag;
    private int tagIndex = -1;
    private int quantity = 1;
    @Nullable
    private BsonDocument metadata;
    @Nullable
    private Collection<String> excludedItemIds;

    private MaterialQuantity() {
    }

    public MaterialQuantity(@Nullable String itemId, @Nullable String resourceTypeId, @Nullable String tag, int quantity,
                            @Nullable BsonDocument metadata) {
        this.itemId = itemId;
        this.resourceTypeId = resourceTypeId;
        this.tag = tag;
        this.tagIndex = tag != null ? AssetRegistry.getOrCreateTagIndex(tag) : -1;
        this.quantity = quantity;
        this.metadata = metadata;
    }

    @Nullable
    public String getItemId() {
        return itemId;
    }

    @Nullable
    public String getResourceTypeId() {
        return resourceTypeId;
    }

    /** -1 when the material is not a tag. */
    public int getTagIndex() {
        return tagIndex;
    }

    public int getQuantity() {
        return quantity;
    }

    @Nullable
    public BsonDocument getMetadata() {
        return metadata;
    }

    @Nullable
    public Collection<String> getExcludedItemIds() {
        return excludedItemIds;
    }

    public boolean isItemExcluded(String itemId) {
        return excludedItemIds != null && excludedItemIds.contains(itemId);
    }

    public MaterialQuantity clone(int quantity) {
        MaterialQuantity copy = new MaterialQuantity(itemId, resourceTypeId, tag, quantity, metadata);
        copy.excludedItemIds = excludedItemIds;
        return copy;
    }

    /** Matches by item id, else resource type, else tag; excluded ids never match. */
    public boolean matches(@Nullable ItemStack stack) {
        if (ItemStack.isEmpty(stack) || isItemExcluded(stack.getItemId())
                || metadata != null && !metadata.equals(stack.getMetadata())) {
            return false;
        }
        if (itemId != null) return itemId.equals(stack.getItemId());
        Item item = stack.getItem();
        if (item == null) return false;
        if (resourceTypeId != null) {
            ItemResourceType[] types = item.getResourceTypes();
            if (types != null) for (ItemResourceType type : types) if (type != null && resourceTypeId.equals(type.id)) return true;
            return false;
        }
        if (tagIndex >= 0) for (int index : item.getTagIndexes()) if (index == tagIndex) return true;
        return false;
    }

    @Override
    public String toString() {
        return Objects.requireNonNullElse(itemId, resourceTypeId != null ? "resource " + resourceTypeId : "tag " + tag) + " x" + quantity;
    }
}
