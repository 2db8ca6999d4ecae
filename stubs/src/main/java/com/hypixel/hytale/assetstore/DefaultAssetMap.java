// Stand-in for the Hytale server API (not the real server): asset map with tag lookup and stable int indexes (0 = none).
package com.hypixel.hytale.assetstore;

import javax.annotation.Nullable;
import java.util.*;

public class DefaultAssetMap<K, T> {
    private final Map<K, T> assets = new LinkedHashMap<>();
    private final Map<K, int[]> tags = new HashMap<>();
    private final Map<K, Integer> indexes = new HashMap<>();
    private final List<T> byIndex = new ArrayList<>(Collections.singletonList(null));

    @Nullable
    public synchronized T getAsset(K key) {
        return key == null ? null : assets.get(key);
    }

    public synchronized Map<K, T> getAssetMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(assets));
    }

    public synchronized Set<K> getKeysForTag(int tagIndex) {
        Set<K> keys = new LinkedHashSet<>();
        tags.forEach((key, indexesOfKey) -> {
            for (int index : indexesOfKey) if (index == tagIndex) keys.add(key);
        });
        return keys;
    }

    public synchronized int getIndexOrDefault(K key, int defaultValue) {
        Integer index = key == null ? null : indexes.get(key);
        return index != null ? index : defaultValue;
    }

    @Nullable
    public synchronized T getAsset(int index) {
        return index > 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    synchronized void put(K key, T asset, int[] tagIndexes) {
        assets.put(key, asset);
        tags.put(key, tagIndexes);
        Integer index = indexes.get(key);
        if (index == null) {
            indexes.put(key, byIndex.size());
            byIndex.add(asset);
        } else {
            byIndex.set(index, asset);
        }
    }

    synchronized boolean remove(K key) {
        tags.remove(key);
        Integer index = indexes.remove(key);
        if (index != null) byIndex.set(index, null);
        return assets.remove(key) != null;
    }
}
