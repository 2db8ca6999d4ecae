/*
 * An immutable event for the core bus: one source name, a reason, and one Cleanup per asset type,
 * each pairing the removed ids with the ids still active. Listeners see frozen copies, so later
 * changes to the caller's collections do not reach them.
 */
package com.dalvania.core.content.asset.events;

import com.dalvania.core.events.Event;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Announces which generated assets one source removed, per asset type.
 */
public record GeneratedAssetsCleanedEvent(@Nonnull String source,
                                          @Nonnull List<Cleanup> cleanups,
                                          @Nonnull Reason reason) implements Event {
    /**
     * The caller's list is replaced by an unmodifiable copy. List.copyOf throws
     * NullPointerException for a null list or any null Cleanup in it.
     */
    public GeneratedAssetsCleanedEvent {
        cleanups = List.copyOf(cleanups);
    }

    /**
     * Both sets are copied (order kept), since callers pass live sets.
     */
    public record Cleanup(@Nonnull String assetType,
                          @Nonnull Set<String> removedAssetIds,
                          @Nonnull Set<String> activeAssetIds) {
        public Cleanup {
            // Each set is wrapped after copying, so listeners cannot change what other listeners
            // read.
            removedAssetIds = Collections.unmodifiableSet(new LinkedHashSet<>(removedAssetIds));
            activeAssetIds = Collections.unmodifiableSet(new LinkedHashSet<>(activeAssetIds));
        }
    }

    public enum Reason {
        ASSET_RELOAD,
        SHUTDOWN
    }
}
