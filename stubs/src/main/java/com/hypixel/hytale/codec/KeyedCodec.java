// Stand-in for the Hytale server API (not the real server): a codec bound to a document key.
package com.hypixel.hytale.codec;

import org.bson.BsonDocument;
import org.bson.BsonValue;

import javax.annotation.Nullable;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    @Nullable
    public T getOrNull(BsonDocument document, ExtraInfo extraInfo) {
        BsonValue value = document.get(key);
        return value == null || value.isNull() ? null : codec.decode(value, extraInfo);
    }

    /** Writes the value under the key; null removes the key. */
    public void put(BsonDocument document, @Nullable T value) {
        if (value == null) document.remove(key);
        else document.put(key, codec.encode(value));
    }
}
