// Stand-in for the Hytale server API (not the real server): a registered component type; as a query it matches entities having the component.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public final class ComponentType<E, T> implements Query<E> {
    private final String id;
    private final Class<T> typeClass;
    private final Supplier<T> supplier;
    private final BuilderCodec<T> codec;

    ComponentType(String id, Class<T> typeClass, Supplier<T> supplier, BuilderCodec<T> codec) {
        this.id = id;
        this.typeClass = typeClass;
        this.supplier = supplier;
        this.codec = codec;
    }

    public String getId() { return id; }

    public Class<T> getTypeClass() { return typeClass; }

    public BuilderCodec<T> getCodec() { return codec; }

    public T newInstance() {
        if (supplier == null) throw new IllegalStateException("Component " + id + " cannot be created on demand");
        return supplier.get();
    }

    @Override
    public boolean test(Holder<E> entity) { return entity.getComponent(this) != null; }

    @Override
    public String toString() { return "ComponentType[" + id + "]"; }
}
