package com.dalvania.core.content.registry;

import com.hypixel.hytale.assetstore.AssetStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bookkeeping for generated assets: the caller owns a live set of the ids it put into a store.
 */
public final class GeneratedAssetPatchSupport {
    private GeneratedAssetPatchSupport() {
    }

    /**
     * Removes the tracked ids that are no longer active from the store (when there is one) and
     * from the tracked set. If the store throws, the tracked set is left unchanged.
     */
    public static void removeStaleGeneratedAssets(@Nonnull Set<String> trackedIds,
                                                  @Nonnull Set<String> activeIds,
                                                  @Nullable AssetStore<String, ?, ?> store) {
        LinkedHashSet<String> stale = new LinkedHashSet<>(trackedIds);
        stale.removeAll(activeIds);
        if (stale.isEmpty()) {
            return;
        }
        if (store != null) {
            store.removeAssets(new ArrayList<>(stale));
        }
        trackedIds.removeAll(stale);
    }

    public static void replaceTrackedIds(@Nonnull Set<String> trackedIds, @Nonnull Set<String> ids) {
        // Copied first, in case ids is a view of trackedIds.
        ArrayList<String> copy = new ArrayList<>(ids);
        trackedIds.clear();
        trackedIds.addAll(copy);
    }

    public static void removeAllGeneratedAssets(@Nonnull Set<String> trackedIds, @Nullable AssetStore<String, ?, ?> store) {
        if (store != null && !trackedIds.isEmpty()) {
            store.removeAssets(new ArrayList<>(trackedIds));
        }
        trackedIds.clear();
    }
}
