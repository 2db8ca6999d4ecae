// Stand-in for the Hytale server API (not the real server): outcome of loading asset buffers.
package com.hypixel.hytale.assetstore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AssetLoadResult<K, T> {
    private final Map<K, String> failures = new LinkedHashMap<>();

    public boolean hasFailed() {
        return !failures.isEmpty();
    }

    public Set<K> getFailedToLoadKeys() {
        return Collections.unmodifiableSet(failures.keySet());
    }

    /** Failed key to the reason it failed. */
    public Map<K, String> getFailures() {
        return Collections.unmodifiableMap(failures);
    }

    void failed(K key, String reason) {
        failures.put(key, reason);
    }
}
