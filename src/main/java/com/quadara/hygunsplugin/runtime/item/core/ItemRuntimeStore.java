package com.quadara.hygunsplugin.runtime.item.core;

import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The item-entity store: each tracked stack's components, plus its item id and owner world when known. */
public final class ItemRuntimeStore extends RuntimeStore<ItemRuntimeStore> {
    private record Owner(@Nullable String itemId, @Nullable String worldName) {}

    private final Map<RuntimeItemRef, Owner> owners = new ConcurrentHashMap<>();

    /** Registers the item entity; true the first time the ref is seen. */
    boolean track(@Nonnull RuntimeItemRef ref, @Nullable String itemId, @Nullable String ownerWorldName) {
        addEntity(ref);
        return owners.putIfAbsent(ref, new Owner(itemId, ownerWorldName)) == null;
    }

    @Override
    public boolean removeEntity(@Nonnull RuntimeItemRef ref) {
        owners.remove(ref);
        return super.removeEntity(ref);
    }

    @Nullable
    public String itemId(@Nullable RuntimeItemRef ref) {
        Owner owner = ref != null ? owners.get(ref) : null;
        return owner != null ? owner.itemId() : null;
    }

    @Nullable
    public String ownerWorldName(@Nullable RuntimeItemRef ref) {
        Owner owner = ref != null ? owners.get(ref) : null;
        return owner != null ? owner.worldName() : null;
    }
}
