// Stand-in for the Hytale server API (not the real server): global tag name to index registry.
package com.hypixel.hytale.assetstore;

import java.util.HashMap;
import java.util.Map;

public final class AssetRegistry {
    private static final Map<String, Integer> TAGS = new HashMap<>();

    private AssetRegistry() {
    }

    public static synchronized int getOrCreateTagIndex(String tag) {
        return TAGS.computeIfAbsent(tag, t -> TAGS.size());
    }
}
