// Stand-in for the Hytale server API (not the real server): array codec; null elements are BSON nulls.
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.codec.ExtraInfo;
import org.bson.BsonArray;
import org.bson.BsonNull;
import org.bson.BsonValue;

import java.util.function.IntFunction;

public class ArrayCodec<T> implements Codec<T[]> {
    private final Codec<T> element;
    private final IntFunction<T[]> factory;

    public ArrayCodec(Codec<T> element, IntFunction<T[]> factory) {
        this.element = element;
        this.factory = factory;
    }

    @Override
    public T[] decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        BsonArray array = value.asArray();
        T[] out = factory.apply(array.size());
        for (int i = 0; i < out.length; i++) {
            BsonValue v = array.get(i);
            out[i] = v.isNull() ? null : element.decode(v, EmptyExtraInfo.EMPTY);
        }
        return out;
    }

    @Override
    public BsonValue encode(T[] value, ExtraInfo extraInfo) {
        if (value == null) return BsonNull.VALUE;
        BsonArray array = new BsonArray();
        for (T t : value) array.add(t == null ? BsonNull.VALUE : element.encode(t, extraInfo));
        return array;
    }
}
