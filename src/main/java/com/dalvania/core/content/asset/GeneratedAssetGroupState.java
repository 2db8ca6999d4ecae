/*
 * Holds, for one asset group, the ids it last applied and the text content it last committed, both
 * in concurrent collections. The public readers return immutable copies, while the package-private
 * mutable accessors return the live collections that GeneratedAssetBatch edits in place.
 */
package com.dalvania.core.content.asset;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public final class GeneratedAssetGroupState {
    private final Set<String> trackedIds = ConcurrentHashMap.newKeySet();
    private final Map<String, String> content = new ConcurrentHashMap<>();

    private GeneratedAssetGroupState() {
    }

    @Nonnull
    public static GeneratedAssetGroupState create() {
        return new GeneratedAssetGroupState();
    }

    @Nonnull
    public Set<String> trackedIds() {
        return Set.copyOf(trackedIds);
    }

    @Nonnull
    public Map<String, String> content() {
        return Map.copyOf(content);
    }

    @Nonnull
    Set<String> mutableTrackedIds() {
        return trackedIds;
    }

    @Nonnull
    Map<String, String> mutableContent() {
        return content;
    }
}
