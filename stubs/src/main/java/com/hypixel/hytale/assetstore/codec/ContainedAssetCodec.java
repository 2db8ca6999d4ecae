// Stand-in for the Hytale server API (not the real server): only the mode enum is used.
package com.hypixel.hytale.assetstore.codec;

public final class ContainedAssetCodec {
    private ContainedAssetCodec() {
    }

    public enum Mode {
        NONE
    }
}
