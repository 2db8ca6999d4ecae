/*
 * Reports the outcome of a batch refresh or removal: its source, whether anything was applied, the
 * per-group cleanup records, and the reason attached to them.
 */
package com.dalvania.core.content.asset;

import com.dalvania.core.content.asset.events.GeneratedAssetsCleanedEvent;

import java.util.List;

import javax.annotation.Nonnull;

public record GeneratedAssetRefreshResult(
        @Nonnull String source,
        boolean changed,
        @Nonnull List<GeneratedAssetsCleanedEvent.Cleanup> cleanups,
        @Nonnull GeneratedAssetsCleanedEvent.Reason cleanupReason
) {
    public GeneratedAssetRefreshResult {
        // The list is copied into an immutable one, so later changes to the caller's list do not
        // reach the record.
        cleanups = List.copyOf(cleanups);
    }

    /**
     * An unchanged result has no cleanups, so hasRemovedAssets() returns false for it.
     */
    public static GeneratedAssetRefreshResult unchanged(@Nonnull String source) {
        return new GeneratedAssetRefreshResult(
                source,
                false,
                List.of(),
                GeneratedAssetsCleanedEvent.Reason.ASSET_RELOAD
        );
    }

    public boolean hasRemovedAssets() {
        for (GeneratedAssetsCleanedEvent.Cleanup cleanup : cleanups) {
            if (!cleanup.removedAssetIds().isEmpty()) return true;
        }
        return false;
    }
}
