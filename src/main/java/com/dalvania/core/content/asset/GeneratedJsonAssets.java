/*
 * Wraps generated JSON text as a RawAsset keyed by its asset id, so the text can be handed to an
 * asset store load as a buffer.
 */
package com.dalvania.core.content.asset;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public final class GeneratedJsonAssets {
    private GeneratedJsonAssets() {
    }

    @Nonnull
    public static RawAsset<String> raw(@Nonnull String key, @Nonnull JsonObject json) {
        // JsonObject.toString() produces compact JSON text, which the string overload then wraps.
        return raw(key, json.toString());
    }

    @Nonnull
    public static RawAsset<String> raw(@Nonnull String key, @Nonnull String json) {
        return new RawAsset<>(
                Path.of(key + ".json"),
                key,
                null,
                0,
                json.toCharArray(),
                null,
                ContainedAssetCodec.Mode.NONE
        );
    }
}
