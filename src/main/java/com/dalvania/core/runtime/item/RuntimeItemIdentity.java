package com.dalvania.core.runtime.item;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Reads and stamps the runtime item id, a BSON string under METADATA_KEY in the stack's metadata.
 * The id travels with the stack through copies, moves and saves.
 */
public final class RuntimeItemIdentity {
    public static final String METADATA_KEY = "EnsRuntimeItemId";

    private RuntimeItemIdentity() {
    }

    /**
     * The id already on the stack, or null. Never creates one.
     */
    @Nullable
    public static RuntimeItemRef resolve(@Nullable ItemStack stack) {
        BsonDocument metadata = stack != null ? stack.getMetadata() : null;
        BsonValue value = metadata != null ? metadata.get(METADATA_KEY) : null;
        if (value == null || !value.isString() || value.asString().getValue().isBlank()) {
            return null;
        }
        return new RuntimeItemRef(value.asString().getValue());
    }

    /**
     * Resolves the stack's id, stamping a fresh random one when it has none. Callers must keep the
     * returned stack, which then carries the id.
     */
    @Nonnull
    public static Assignment assign(@Nonnull ItemStack stack) {
        RuntimeItemRef existing = resolve(stack);
        if (existing != null) {
            return new Assignment(stack, existing, false);
        }
        String id = UUID.randomUUID().toString();
        return new Assignment(stack.withMetadata(METADATA_KEY, new BsonString(id)), new RuntimeItemRef(id), true);
    }

    public record Assignment(@Nonnull ItemStack stack, @Nonnull RuntimeItemRef ref, boolean created) {
    }
}
