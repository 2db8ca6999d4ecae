// Stand-in for the Hytale server API (not the real server): an unparsed JSON asset buffer under a key.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;

import javax.annotation.Nullable;
import java.nio.file.Path;

public class RawAsset<K> {
    private final K key;
    private final char[] buffer;

    public RawAsset(Path path, K key, @Nullable K parentKey, int lineOffset, @Nullable char[] buffer,
                    @Nullable Object containerData, ContainedAssetCodec.Mode mode) {
        this.key = key;
        this.buffer = buffer;
    }

    public K getKey() {
        return key;
    }

    @Nullable
    public char[] getBuffer() {
        return buffer;
    }
}
