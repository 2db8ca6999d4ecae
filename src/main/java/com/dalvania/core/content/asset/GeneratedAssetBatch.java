/*
 * Collects groups of generated JSON assets for one source and applies them to their asset stores
 * as a single batch. Each group pairs a store with a GeneratedAssetGroupState that remembers the
 * ids and text it last applied. apply() does nothing when no group's content differs from that
 * state; otherwise it removes stale ids for all groups, then loads all groups, then records the
 * new ids and content. Both apply() and removeAll() return a result whose per-group cleanup
 * records are taken before the state changes.
 */
package com.dalvania.core.content.asset;

import com.dalvania.core.content.asset.events.GeneratedAssetsCleanedEvent;
import com.dalvania.core.content.registry.GeneratedAssetPatchSupport;
import com.hypixel.hytale.assetstore.AssetLoadResult;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GeneratedAssetBatch {
    private final String source;
    /**
     * Groups keep the order they were added in, and every phase walks them in that order.
     */
    private final ArrayList<Group<?>> groups = new ArrayList<>();
    /**
     * Optional; when it is null, load failures go unlogged.
     */
    private HytaleLogger logger;

    private GeneratedAssetBatch(@Nonnull String source) {
        this.source = source;
    }

    @Nonnull
    public static GeneratedAssetBatch create(@Nonnull String source) {
        return new GeneratedAssetBatch(source);
    }

    @Nonnull
    public GeneratedAssetBatch logger(@Nullable HytaleLogger logger) {
        this.logger = logger;
        return this;
    }

    @Nonnull
    public <T extends JsonAssetWithMap<String, ?>> GeneratedAssetBatch jsonGroup(
            @Nonnull String assetType,
            @Nullable AssetStore<String, T, ?> assetStore,
            @Nonnull GeneratedAssetGroupState state,
            @Nonnull Map<String, RawAsset<String>> assets,
            @Nonnull String failureMessage
    ) {
        groups.add(new Group<>(assetType, assetStore, state, assets, failureMessage));
        return this;
    }

    @Nonnull
    public GeneratedAssetRefreshResult apply() {
        return apply(GeneratedAssetsCleanedEvent.Reason.ASSET_RELOAD);
    }

    @Nonnull
    public GeneratedAssetRefreshResult apply(@Nonnull GeneratedAssetsCleanedEvent.Reason reason) {
        // The batch counts as unchanged only if every group's new content equals its stored
        // content; if even one group differs, all groups go through remove, load and commit.
        if (!hasChanges()) {
            return GeneratedAssetRefreshResult.unchanged(source);
        }

        // This is computed before removeStale and commit touch the tracked ids, so "removed"
        // reflects the previous run. For example, tracked {a, b} and new assets {b, c} give
        // removed {a} and active {b, c}.
        List<GeneratedAssetsCleanedEvent.Cleanup> cleanups = cleanups(false);
        // Stale removal finishes for every group before any load starts, and commit runs only
        // after all loads. Commit does not look at load results, so ids and content are recorded
        // even for keys reported as failed.
        for (Group<?> group : groups) {
            group.removeStale();
        }
        for (Group<?> group : groups) {
            group.load(source, logger);
        }
        for (Group<?> group : groups) {
            group.commit();
        }
        return new GeneratedAssetRefreshResult(source, true, cleanups, reason);
    }

    @Nonnull
    public GeneratedAssetRefreshResult removeAll(@Nonnull GeneratedAssetsCleanedEvent.Reason reason) {
        // Taken before the tracked ids are emptied; every tracked id is removed and none stays active.
        List<GeneratedAssetsCleanedEvent.Cleanup> cleanups = cleanups(true);
        for (Group<?> group : groups) {
            group.removeAll();
        }
        // After clearing, a later apply() with the same non-empty assets sees a difference and
        // reloads them. A group with no assets still compares equal to the empty content.
        for (Group<?> group : groups) {
            group.clear();
        }
        return new GeneratedAssetRefreshResult(source, true, cleanups, reason);
    }

    private boolean hasChanges() {
        for (Group<?> group : groups) {
            if (group.hasChanges()) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private List<GeneratedAssetsCleanedEvent.Cleanup> cleanups(boolean removeAll) {
        ArrayList<GeneratedAssetsCleanedEvent.Cleanup> cleanups = new ArrayList<>(groups.size());
        for (Group<?> group : groups) {
            cleanups.add(group.cleanup(removeAll));
        }
        return cleanups;
    }

    /**
     * Copies the caller's assets into an insertion-ordered map and snapshots their text at
     * construction, so later edits to the caller's map do not affect this group.
     */
    private static final class Group<T extends JsonAssetWithMap<String, ?>> {
        private final String assetType;
        private final AssetStore<String, T, ?> assetStore;
        private final GeneratedAssetGroupState state;
        private final LinkedHashMap<String, RawAsset<String>> assets;
        private final String failureMessage;
        /**
         * Maps each asset key to its text. It is used for change detection and is written into the
         * state on commit.
         */
        private final Map<String, String> content;

        private Group(
                @Nonnull String assetType,
                @Nullable AssetStore<String, T, ?> assetStore,
                @Nonnull GeneratedAssetGroupState state,
                @Nonnull Map<String, RawAsset<String>> assets,
                @Nonnull String failureMessage
        ) {
            this.assetType = assetType;
            this.assetStore = assetStore;
            this.state = state;
            this.assets = new LinkedHashMap<>(assets);
            this.failureMessage = failureMessage;
            this.content = content(this.assets);
        }

        private boolean hasChanges() {
            return !content.equals(state.mutableContent());
        }

        @Nonnull
        private GeneratedAssetsCleanedEvent.Cleanup cleanup(boolean removeAll) {
            // With removeAll the active set is empty, so every tracked id is reported as removed.
            Set<String> active = removeAll ? Set.of() : assets.keySet();
            LinkedHashSet<String> removed = new LinkedHashSet<>(state.mutableTrackedIds());
            removed.removeAll(active);
            return new GeneratedAssetsCleanedEvent.Cleanup(assetType, removed, active);
        }

        private void removeStale() {
            GeneratedAssetPatchSupport.removeStaleGeneratedAssets(state.mutableTrackedIds(), assets.keySet(), assetStore);
        }

        private void removeAll() {
            GeneratedAssetPatchSupport.removeAllGeneratedAssets(state.mutableTrackedIds(), assetStore);
        }

        private void load(@Nonnull String source, @Nullable HytaleLogger logger) {
            // A group with no assets or no store loads nothing here, but commit still runs for it
            // afterwards.
            if (assets.isEmpty() || assetStore == null) return;

            // All raw assets go to the store in one call under the batch source. Failures only
            // produce a warning listing the failed keys and are not thrown.
            AssetLoadResult<String, T> result = assetStore.loadBuffersWithKeys(source, new ArrayList<>(assets.values()), null, false);
            if (result.hasFailed() && logger != null) {
                logger.atWarning().log("%s: %s", failureMessage, result.getFailedToLoadKeys());
            }
        }

        private void commit() {
            // Clearing and then calling putAll replaces the stored content instead of merging it,
            // so the state ends up holding exactly this batch's keys.
            GeneratedAssetPatchSupport.replaceTrackedIds(state.mutableTrackedIds(), assets.keySet());
            state.mutableContent().clear();
            state.mutableContent().putAll(content);
        }

        private void clear() {
            state.mutableContent().clear();
        }

        @Nonnull
        private static Map<String, String> content(@Nonnull Map<String, RawAsset<String>> assets) {
            if (assets.isEmpty()) return Map.of();
            LinkedHashMap<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<String, RawAsset<String>> entry : assets.entrySet()) {
                RawAsset<String> asset = entry.getValue();
                // A missing asset or buffer becomes empty text, so it still takes part in the
                // comparison; two runs with a null buffer for the same key compare equal.
                out.put(entry.getKey(), asset == null || asset.getBuffer() == null ? "" : new String(asset.getBuffer()));
            }
            // The comparison with the state's ConcurrentHashMap goes by entries, so key order has
            // no effect on hasChanges().
            return Map.copyOf(out);
        }
    }
}
