// Stand-in for the Hytale server API (not the real server): lists the asset packs loaded by standin.AssetPacks.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import standin.AssetPacks;

import java.util.List;

public class AssetModule {
    private static final AssetModule INSTANCE = new AssetModule();

    public static AssetModule get() {
        return INSTANCE;
    }

    public List<AssetPack> getAssetPacks() {
        return AssetPacks.sources().stream().map(AssetPack::new).toList();
    }
}
