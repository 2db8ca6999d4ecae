/*
 * Base for subclasses that generate JSON assets into an asset store and remember which ids they
 * produced. refresh() gets the store from the subclass and lets it regenerate and report the
 * current ids. It then hands the old and new id sets to GeneratedAssetPatchSupport to drop stale
 * assets and replace the tracked set. removeAll() passes the tracked ids and the store to that
 * helper for removal.
 */
package com.dalvania.core.content.asset;

import com.dalvania.core.content.registry.GeneratedAssetPatchSupport;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AssetGenerator<T extends JsonAssetWithMap<String, ?>> {
    private final Set<String> trackedIds = ConcurrentHashMap.newKeySet();

    public final void refresh() {
        AssetStore<String, T, ?> store = assetStore();
        // With no store available, refresh does nothing and the tracked ids keep their previous
        // values.
        if (store == null) return;
        Set<String> refreshed = refreshAssets(store);
        GeneratedAssetPatchSupport.removeStaleGeneratedAssets(trackedIds, refreshed, store);
        GeneratedAssetPatchSupport.replaceTrackedIds(trackedIds, refreshed);
    }

    public final void removeAll() {
        GeneratedAssetPatchSupport.removeAllGeneratedAssets(trackedIds, assetStore());
    }

    @Nonnull
    public final Set<String> trackedIds() {
        return Set.copyOf(trackedIds);
    }

    @Nullable
    protected abstract AssetStore<String, T, ?> assetStore();

    @Nonnull
    protected abstract Set<String> refreshAssets(@Nonnull AssetStore<String, T, ?> store);
}
