package com.quadara.hygunsplugin.runtime.item.ecs;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/** Item-runtime counterpart of Hytale's ComponentType: an id and the factory of a fresh component. */
public final class RuntimeComponentType<S, T> {
    private final String id;
    private final Supplier<T> factory;

    public RuntimeComponentType(@Nonnull String id, @Nonnull Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    @Nonnull
    public String id() {
        return id;
    }

    @Nonnull
    public T create() {
        return factory.get();
    }

    @Override
    public String toString() {
        return id;
    }
}
