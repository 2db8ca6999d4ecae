// Stand-in for the Hytale server API (not the real server): enum-keyed map codec; decodes a mutable EnumMap.
package com.hypixel.hytale.codec.codecs.map;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.codec.ExtraInfo;
import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

import java.util.EnumMap;
import java.util.Map;

public class EnumMapCodec<K extends Enum<K>, V> implements Codec<Map<K, V>> {
    private final Class<K> keyType;
    private final Codec<V> valueCodec;
    private final boolean skipUnknownKeys;

    public EnumMapCodec(Class<K> keyType, Codec<V> valueCodec, boolean skipUnknownKeys) {
        this.keyType = keyType;
        this.valueCodec = valueCodec;
        this.skipUnknownKeys = skipUnknownKeys;
    }

    @Override
    public Map<K, V> decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        Map<K, V> map = new EnumMap<>(keyType);
        for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
            K key;
            try {
                key = Enum.valueOf(keyType, e.getKey());
            } catch (IllegalArgumentException ex) {
                if (skipUnknownKeys) continue;
                throw ex;
            }
            map.put(key, valueCodec.decode(e.getValue(), EmptyExtraInfo.EMPTY));
        }
        return map;
    }

    @Override
    public BsonValue encode(Map<K, V> value, ExtraInfo extraInfo) {
        if (value == null) return BsonNull.VALUE;
        BsonDocument doc = new BsonDocument();
        value.forEach((k, v) -> doc.put(k.name(), valueCodec.encode(v, extraInfo)));
        return doc;
    }
}
