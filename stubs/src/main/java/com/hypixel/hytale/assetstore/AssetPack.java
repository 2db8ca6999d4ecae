// Stand-in for the Hytale server API (not the real server): a loaded asset pack (folder, or the root of a .jar/.zip).
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public class AssetPack {
    private final Path root;

    public AssetPack(Path root) {
        this.root = root;
    }

    public Path getRoot() {
        return root;
    }
}
