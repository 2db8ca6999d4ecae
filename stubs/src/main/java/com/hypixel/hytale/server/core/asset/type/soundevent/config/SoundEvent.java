// Stand-in for the Hytale server API (not the real server): a sound event asset, loaded from Server/Audio/SoundEvents/**.json.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SoundEvent implements JsonAssetWithMap<String, DefaultAssetMap<String, SoundEvent>> {
    /** "Volume" is a linear factor. */
    public static final BuilderCodec<SoundEvent> CODEC = BuilderCodec.builder(SoundEvent.class, SoundEvent::new)
            .appendInherited(new KeyedCodec<>("Volume", Codec.FLOAT), (s, v) -> s.volume = v, s -> s.volume, (s, p) -> s.volume = p.volume).add()
            .build();
    private static final AssetStore<String, SoundEvent, DefaultAssetMap<String, SoundEvent>> STORE =
            new AssetStore<>(SoundEvent.class, CODEC, SoundEvent::getId, (s, id) -> s.id = id);

    private String id;
    private float volume = 1.0f;

    public static AssetStore<String, SoundEvent, DefaultAssetMap<String, SoundEvent>> getAssetStore() {
        return STORE;
    }

    /** Indexes start at 1; 0 means no sound. */
    public static DefaultAssetMap<String, SoundEvent> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    public float getVolume() {
        return volume;
    }
}
