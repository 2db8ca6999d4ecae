// Stand-in for the Hytale server API (not the real server): a registered component type; as a query it matches entities having the component.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public final class ComponentType<E, T> implements Query<E> {
    private final String id;
    private final Supplier<T> supplier;

    ComponentType(String id, Supplier<T> supplier) {
        this.id = id;
        this.supplier = supplier;
    }

    public String getId() { return id; }

    public T newInstance() {
        if (supplier == null) throw new IllegalStateException("Component " + id + " cannot be created on demand");
        return supplier.get();
    }

    @Override
    public boolean test(Holder<E> entity) { return entity.getComponent(this) != null; }

    @Override
    public String toString() { return "ComponentType[" + id + "]"; }
}
