// Stand-in for the Hytale server API (not the real server): field-by-field object codec with parent codecs and asset inheritance.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.Validator;
import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> implements Codec<T> {
    private final Class<T> type;
    @Nullable
    private final Supplier<T> supplier;
    @Nullable
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Builder<T> builder) {
        this.type = builder.type;
        this.supplier = builder.supplier;
        this.parent = builder.parent;
        this.fields = List.copyOf(builder.fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(type, supplier, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(type, supplier, parent);
    }

    public static <T> Builder<T> abstractBuilder(Class<T> type) {
        return new Builder<>(type, null, null);
    }

    public static <T> Builder<T> abstractBuilder(Class<T> type, BuilderCodec<? super T> parent) {
        return new Builder<>(type, null, parent);
    }

    public Class<T> getType() {
        return type;
    }

    /** Creates a new object and decodes into it; ExtraInfo.getParent() (when of this type) is inherited from. */
    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (supplier == null) throw new IllegalStateException("abstract codec for " + type.getName() + " cannot create objects");
        T object = supplier.get();
        decodeInto(object, value.asDocument(), extraInfo.getParent());
        return object;
    }

    /** Inherited values are applied first (for absent keys), then every present key, parent codec fields first. */
    public void decodeInto(T object, BsonDocument document, @Nullable Object parentAsset) {
        List<Field<? super T, ?>> all = allFields();
        if (parentAsset != null) {
            for (Field<? super T, ?> field : all) {
                if (!document.containsKey(field.codec.getKey())) field.inherit(object, parentAsset);
            }
        }
        for (Field<? super T, ?> field : all) {
            BsonValue value = document.get(field.codec.getKey());
            if (value != null) field.decode(object, value);
        }
    }

    @Override
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        if (value == null) return BsonNull.VALUE;
        BsonDocument document = new BsonDocument();
        for (Field<? super T, ?> field : allFields()) field.encode(value, document);
        return document;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Field<? super T, ?>> allFields() {
        List<Field<? super T, ?>> all = new ArrayList<>();
        if (parent != null) all.addAll((List) parent.allFields());
        all.addAll(fields);
        return all;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> supplier;
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.type = type;
            this.supplier = supplier;
            this.parent = parent;
        }

        public <F> Field<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new Field<>(this, codec, setter, getter, null);
        }

        public <F> Field<T, F> appendInherited(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter,
                                               BiConsumer<T, T> inherit) {
            return new Field<>(this, codec, setter, getter, inherit);
        }

        /** Editor documentation; the stand-in has no editor and drops it. */
        public Builder<T> documentation(String documentation) {
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    public static final class Field<T, F> {
        private final Builder<T> builder;
        private final KeyedCodec<F> codec;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;
        @Nullable
        private final BiConsumer<T, T> inherit;
        private final List<Validator<? super F>> validators = new ArrayList<>();

        private Field(Builder<T> builder, KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter,
                      @Nullable BiConsumer<T, T> inherit) {
            this.builder = builder;
            this.codec = codec;
            this.setter = setter;
            this.getter = getter;
            this.inherit = inherit;
        }

        public Field<T, F> addValidator(Validator<? super F> validator) {
            validators.add(validator);
            return this;
        }

        public Field<T, F> documentation(String documentation) {
            return this;
        }

        public Builder<T> add() {
            builder.fields.add(this);
            return builder;
        }

        public KeyedCodec<F> getCodec() {
            return codec;
        }

        @SuppressWarnings("unchecked")
        void inherit(Object object, Object parentAsset) {
            if (inherit != null && builder.type.isInstance(parentAsset)) inherit.accept((T) object, (T) parentAsset);
        }

        @SuppressWarnings("unchecked")
        void decode(Object object, BsonValue value) {
            F decoded;
            try {
                decoded = value.isNull() ? null : codec.getCodec().decode(value, EmptyExtraInfo.EMPTY);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("\"" + codec.getKey() + "\": " + e.getMessage(), e);
            }
            for (Validator<? super F> validator : validators) {
                String error = validator.validate(decoded);
                if (error != null) throw new IllegalArgumentException("\"" + codec.getKey() + "\" " + error);
            }
            setter.accept((T) object, decoded);
        }

        @SuppressWarnings("unchecked")
        void encode(Object object, BsonDocument document) {
            F value = getter.apply((T) object);
            if (value != null) document.put(codec.getKey(), codec.getCodec().encode(value));
        }
    }
}
