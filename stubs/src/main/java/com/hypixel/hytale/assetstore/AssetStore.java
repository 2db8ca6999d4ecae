// Stand-in for the Hytale server API (not the real server): decodes JSON assets (with "Parent" inheritance) into a DefaultAssetMap.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import org.bson.BsonDocument;
import org.bson.BsonValue;

import javax.annotation.Nullable;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class AssetStore<K, T, M> {
    private final Class<T> type;
    private final Codec<T> codec;
    private final Function<T, K> idOf;
    @Nullable
    private final BiConsumer<T, K> idSetter;
    private final DefaultAssetMap<K, T> assetMap = new DefaultAssetMap<>();
    @Nullable
    private Function<T, int[]> tagsOf;

    /** The id is written into a field named "id" (declared on the asset class or a superclass) when present. */
    public AssetStore(Class<T> type, Codec<T> codec, Function<T, K> idOf) {
        this(type, codec, idOf, null);
    }

    public AssetStore(Class<T> type, Codec<T> codec, Function<T, K> idOf, @Nullable BiConsumer<T, K> idSetter) {
        this.type = type;
        this.codec = codec;
        this.idOf = idOf;
        this.idSetter = idSetter;
    }

    public Class<T> getAssetClass() {
        return type;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    public DefaultAssetMap<K, T> getAssetMap() {
        return assetMap;
    }

    public void setTagsOf(@Nullable Function<T, int[]> tagsOf) {
        this.tagsOf = tagsOf;
    }

    /** Decodes one JSON document under the key; "Parent" names an already loaded asset to inherit from. Not stored. */
    @SuppressWarnings("unchecked")
    public T decode(K key, BsonDocument document) {
        T parent = null;
        BsonValue parentKey = document.get("Parent");
        if (parentKey != null && parentKey.isString()) {
            parent = assetMap.getAsset((K) parentKey.asString().getValue());
            if (parent == null) throw new IllegalArgumentException("unknown Parent \"" + parentKey.asString().getValue() + "\"");
        }
        return decode(key, document, parent);
    }

    public T decode(K key, BsonDocument document, @Nullable T parent) {
        T asset = codec.decode(document, new ExtraInfo(parent));
        if (asset == null) throw new IllegalArgumentException("decoded to null");
        setId(asset, key);
        return asset;
    }

    public void setId(T asset, K key) {
        if (idSetter != null) {
            idSetter.accept(asset, key);
            return;
        }
        for (Class<?> c = asset.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("id");
                field.setAccessible(true);
                field.set(asset, key);
                return;
            } catch (NoSuchFieldException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Asset created alongside a decoded one (for example item state variants); none by default. */
    protected Map<K, T> derivedAssets(K key, T asset, BsonDocument document) {
        return Map.of();
    }

    /** Adds or replaces the assets under their ids. */
    public void loadAssets(String packKey, List<T> assets) {
        for (T asset : assets) {
            K key = idOf.apply(asset);
            if (key == null) throw new IllegalArgumentException("asset without id: " + asset);
            assetMap.put(key, asset, tagsOf != null ? tagsOf.apply(asset) : new int[0]);
        }
    }

    public void removeAssets(Collection<K> keys) {
        for (K key : keys) assetMap.remove(key);
    }

    /** Parses each buffer as JSON under its key, parents first; failures are listed in the result, never thrown. */
    @SuppressWarnings("unchecked")
    public AssetLoadResult<K, T> loadBuffersWithKeys(String packKey, List<RawAsset<K>> rawAssets,
                                                     @Nullable Object unused, boolean unused2) {
        AssetLoadResult<K, T> result = new AssetLoadResult<>();
        Map<K, BsonDocument> pending = new LinkedHashMap<>();
        for (RawAsset<K> raw : rawAssets) {
            try {
                if (raw.getBuffer() == null) throw new IllegalArgumentException("no buffer");
                pending.put(raw.getKey(), BsonDocument.parse(new String(raw.getBuffer())));
            } catch (RuntimeException e) {
                result.failed(raw.getKey(), String.valueOf(e.getMessage()));
            }
        }
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Iterator<Map.Entry<K, BsonDocument>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<K, BsonDocument> entry = it.next();
                BsonValue parentKey = entry.getValue().get("Parent");
                if (parentKey != null && parentKey.isString() && pending.containsKey((K) parentKey.asString().getValue())) {
                    continue;
                }
                it.remove();
                progress = true;
                if (parentKey != null && parentKey.isString() && result.getFailedToLoadKeys().contains((K) parentKey.asString().getValue())) {
                    result.failed(entry.getKey(), "parent failed to load");
                    continue;
                }
                try {
                    T asset = decode(entry.getKey(), entry.getValue());
                    Map<K, T> derived = derivedAssets(entry.getKey(), asset, entry.getValue());
                    loadAssets(packKey, List.of(asset));
                    loadAssets(packKey, new ArrayList<>(derived.values()));
                } catch (RuntimeException e) {
                    result.failed(entry.getKey(), String.valueOf(e.getMessage()));
                }
            }
        }
        pending.keySet().forEach(key -> result.failed(key, "cyclic Parent"));
        return result;
    }
}
