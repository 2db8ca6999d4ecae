// Stand-in for the Hytale server API (not the real server): read access to loaded assets.
package com.hypixel.hytale.assetstore;

import javax.annotation.Nullable;
import java.util.Map;
import java.util.Set;

public interface AssetMap<K, T> {
    @Nullable
    T getAsset(K key);

    Map<K, T> getAssetMap();

    Set<K> getKeysForTag(int tagIndex);
}
