// Stand-in for the Hytale server API (not the real server): a codec between Java values and BSON.
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import org.bson.*;

import java.util.function.Function;

public interface Codec<T> {
    T decode(BsonValue value, ExtraInfo extraInfo);

    BsonValue encode(T value, ExtraInfo extraInfo);

    default BsonValue encode(T value) {
        return encode(value, EmptyExtraInfo.EMPTY);
    }

    static <T> Codec<T> of(Function<BsonValue, T> decode, Function<T, BsonValue> encode) {
        return new Codec<>() {
            public T decode(BsonValue value, ExtraInfo extraInfo) {
                return value == null || value.isNull() ? null : decode.apply(value);
            }

            public BsonValue encode(T value, ExtraInfo extraInfo) {
                return value == null ? BsonNull.VALUE : encode.apply(value);
            }
        };
    }

    private static Number num(BsonValue v) {
        if (!v.isNumber()) throw new IllegalArgumentException("expected a number, got " + v.getBsonType());
        return v.asNumber().isDouble() ? (Number) v.asNumber().doubleValue() : (Number) v.asNumber().longValue();
    }

    Codec<String> STRING = of(v -> v.asString().getValue(), BsonString::new);
    Codec<Boolean> BOOLEAN = of(v -> v.asBoolean().getValue(), BsonBoolean::valueOf);
    Codec<Integer> INTEGER = of(v -> num(v).intValue(), BsonInt32::new);
    Codec<Short> SHORT = of(v -> num(v).shortValue(), s -> new BsonInt32(s));
    Codec<Double> DOUBLE = of(v -> num(v).doubleValue(), BsonDouble::new);
    Codec<Float> FLOAT = of(v -> num(v).floatValue(), f -> new BsonDouble(f));
    Codec<BsonDocument> BSON_DOCUMENT = of(BsonValue::asDocument, d -> d);
    Codec<String[]> STRING_ARRAY = new ArrayCodec<>(STRING, String[]::new);
}
