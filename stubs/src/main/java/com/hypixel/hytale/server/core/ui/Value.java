// Stand-in for the Hytale server API (not the real server): a UI property value.
package com.hypixel.hytale.server.core.ui;

public final class Value<T> {
    private final T value;

    private Value(T value) { this.value = value; }

    public static <T> Value<T> of(T value) { return new Value<>(value); }

    public T get() { return value; }
}
