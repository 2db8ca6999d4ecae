// Stand-in for the Hytale server API (not the real server): a JSON asset with an id, kept in an asset map of type M.
package com.hypixel.hytale.assetstore.map;

public interface JsonAssetWithMap<K, M> {
    K getId();
}
