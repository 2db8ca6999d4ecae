// Stand-in for the Hytale server API (not the real server): polymorphic codec dispatching on the "Type" key.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

import javax.annotation.Nullable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CodecMapCodec<T> implements Codec<T> {
    public static final String TYPE_KEY = "Type";
    private final Map<String, Class<? extends T>> classes = new LinkedHashMap<>();
    private final Map<String, Codec<? extends T>> codecs = new LinkedHashMap<>();

    public synchronized CodecMapCodec<T> register(String id, Class<? extends T> type, Codec<? extends T> codec) {
        classes.put(id, type);
        codecs.put(id, codec);
        return this;
    }

    public synchronized void unregister(String id) {
        classes.remove(id);
        codecs.remove(id);
    }

    @Nullable
    public synchronized String getIdFor(Class<?> type) {
        for (Map.Entry<String, Class<? extends T>> e : classes.entrySet()) {
            if (e.getValue() == type) return e.getKey();
        }
        return null;
    }

    @Nullable
    public synchronized Codec<? extends T> getCodecFor(String id) {
        return codecs.get(id);
    }

    /** Without a "Type" key the parent asset's type (from ExtraInfo) is used. */
    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        BsonDocument document = value.asDocument();
        BsonValue typeValue = document.get(TYPE_KEY);
        String id = typeValue != null && typeValue.isString() ? typeValue.asString().getValue()
                : extraInfo.getParent() != null ? getIdFor(extraInfo.getParent().getClass()) : null;
        if (id == null) throw new IllegalArgumentException("missing \"" + TYPE_KEY + "\"");
        Codec<? extends T> codec = getCodecFor(id);
        if (codec == null) throw new IllegalArgumentException("unknown " + TYPE_KEY + " \"" + id + "\"");
        return codec.decode(document, extraInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        if (value == null) return BsonNull.VALUE;
        String id = getIdFor(value.getClass());
        if (id == null) throw new IllegalArgumentException("unregistered type " + value.getClass().getName());
        BsonValue encoded = ((Codec<T>) getCodecFor(id)).encode(value, extraInfo);
        if (encoded.isDocument()) encoded.asDocument().put(TYPE_KEY, new BsonString(id));
        return encoded;
    }
}
