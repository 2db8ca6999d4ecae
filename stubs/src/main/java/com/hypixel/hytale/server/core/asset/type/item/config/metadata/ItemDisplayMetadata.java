// Stand-in for the Hytale server API (not the real server): display name/description overrides kept in item metadata.
package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;
import org.bson.*;

import javax.annotation.Nullable;
import java.lang.reflect.*;
import java.util.Map;
import java.util.TreeMap;

public class ItemDisplayMetadata {
    /** Encodes every public field of the FormattedMessage tree, so a round trip preserves it exactly. */
    public static final Codec<Message> MESSAGE_CODEC = Codec.of(
            v -> new Message((FormattedMessage) decode(v, FormattedMessage.class)),
            m -> encode(m.getFormattedMessage()));
    public static final BuilderCodec<ItemDisplayMetadata> CODEC = BuilderCodec.builder(ItemDisplayMetadata.class, ItemDisplayMetadata::new)
            .append(new KeyedCodec<>("Name", MESSAGE_CODEC), (d, v) -> d.name = v, d -> d.name).add()
            .append(new KeyedCodec<>("Description", MESSAGE_CODEC), (d, v) -> d.description = v, d -> d.description).add()
            .build();
    public static final KeyedCodec<ItemDisplayMetadata> KEYED_CODEC = new KeyedCodec<>("Display", CODEC);

    @Nullable
    private Message name;
    @Nullable
    private Message description;

    private ItemDisplayMetadata() {
    }

    public ItemDisplayMetadata(@Nullable Message name, @Nullable Message description) {
        this.name = name;
        this.description = description;
    }

    @Nullable
    public Message getName() {
        return name;
    }

    @Nullable
    public Message getDescription() {
        return description;
    }

    private static BsonValue encode(@Nullable Object value) {
        if (value == null) return BsonNull.VALUE;
        if (value instanceof String s) return new BsonString(s);
        if (value instanceof Boolean b) return BsonBoolean.valueOf(b);
        if (value instanceof Integer i) return new BsonInt32(i);
        if (value instanceof Long l) return new BsonInt64(l);
        if (value instanceof Number n) return new BsonDouble(n.doubleValue());
        if (value instanceof Enum<?> e) return new BsonString(e.name());
        if (value.getClass().isArray()) {
            BsonArray array = new BsonArray();
            for (int i = 0; i < Array.getLength(value); i++) array.add(encode(Array.get(value, i)));
            return array;
        }
        BsonDocument doc = new BsonDocument();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> doc.put(String.valueOf(k), encode(v)));
            return doc;
        }
        for (Field f : value.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                Object v = f.get(value);
                if (v != null) doc.put(f.getName(), encode(v));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return doc;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object decode(BsonValue v, Type type) {
        if (v.isNull()) return null;
        Class<?> raw = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : type instanceof Class<?> c ? c : Object.class;
        if (raw.isArray()) {
            BsonArray array = v.asArray();
            Object out = Array.newInstance(raw.getComponentType(), array.size());
            for (int i = 0; i < array.size(); i++) Array.set(out, i, decode(array.get(i), raw.getComponentType()));
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = type instanceof ParameterizedType p ? p.getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new TreeMap<>();
            v.asDocument().forEach((k, e) -> map.put(k, decode(e, valueType)));
            return map;
        }
        if (raw.isEnum()) return Enum.valueOf((Class) raw, v.asString().getValue());
        switch (v.getBsonType()) {
            case STRING: return v.asString().getValue();
            case BOOLEAN: return v.asBoolean().getValue();
            case INT32: return raw == Short.class || raw == short.class ? (Object) (short) v.asInt32().getValue() : v.asInt32().getValue();
            case INT64: return v.asInt64().getValue();
            case DOUBLE: return raw == Float.class || raw == float.class ? (Object) (float) v.asDouble().getValue() : v.asDouble().getValue();
            case DOCUMENT: break;
            default: throw new IllegalArgumentException("unsupported " + v.getBsonType());
        }
        try {
            Object out = raw.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, BsonValue> e : v.asDocument().entrySet()) {
                Field f = raw.getField(e.getKey());
                f.set(out, decode(e.getValue(), f.getGenericType()));
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot decode " + raw.getName() + ": " + e, e);
        }
    }
}
