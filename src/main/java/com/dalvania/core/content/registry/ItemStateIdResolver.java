package com.dalvania.core.content.registry;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Maps item-state variants back to their base item. A variant's id is "*<baseId>_State_<Name>";
 * a stack switched to a variant may also remember its base id under ORIGINAL_ITEM_ID_KEY.
 */
public final class ItemStateIdResolver {
    public static final String ORIGINAL_ITEM_ID_KEY = "EnsOriginalItemId";
    static final String VARIANT_PREFIX = "*";
    static final String STATE_MARKER = "_State_";

    private ItemStateIdResolver() {
    }

    /**
     * The remembered original id, else the base id derived from the stack's item id.
     */
    @Nullable
    public static String originalItemId(@Nullable ItemStack stack) {
        if (stack == null) {
            return null;
        }
        String remembered = rememberedOriginalItemId(stack);
        return remembered != null ? remembered : originalItemId(stack.getItemId());
    }

    /**
     * The base id for a state variant id, the (trimmed) id itself otherwise; null for blank.
     */
    @Nullable
    public static String originalItemId(@Nullable String itemId) {
        String id = normalizeItemId(itemId);
        if (id == null || !id.startsWith(VARIANT_PREFIX)) {
            return id;
        }
        int marker = id.lastIndexOf(STATE_MARKER);
        return marker > VARIANT_PREFIX.length() ? id.substring(VARIANT_PREFIX.length(), marker) : id;
    }

    /**
     * Trimmed id, or null for null or blank.
     */
    @Nullable
    public static String normalizeItemId(@Nullable String itemId) {
        if (itemId == null) {
            return null;
        }
        String trimmed = itemId.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Writes the original id into the stack's metadata, or removes it for a null or blank id.
     * Returns the same stack when nothing changes.
     */
    @Nonnull
    public static ItemStack rememberOriginalItemId(@Nonnull ItemStack stack, @Nullable String originalItemId) {
        String id = normalizeItemId(originalItemId);
        BsonDocument metadata = stack.getMetadata();
        BsonValue current = metadata != null ? metadata.get(ORIGINAL_ITEM_ID_KEY) : null;
        if (id == null) {
            return current != null ? stack.withMetadata(ORIGINAL_ITEM_ID_KEY, null) : stack;
        }
        if (current != null && current.isString() && id.equals(current.asString().getValue())) {
            return stack;
        }
        return stack.withMetadata(ORIGINAL_ITEM_ID_KEY, new BsonString(id));
    }

    @Nullable
    private static String rememberedOriginalItemId(@Nonnull ItemStack stack) {
        BsonDocument metadata = stack.getMetadata();
        BsonValue value = metadata != null ? metadata.get(ORIGINAL_ITEM_ID_KEY) : null;
        return value != null && value.isString() ? normalizeItemId(value.asString().getValue()) : null;
    }
}
