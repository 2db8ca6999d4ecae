// Stand-in for the Hytale server API (not the real server): the component and system registry of one store type.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.ISystem;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class ComponentRegistryProxy<E> {
    private final Map<String, ComponentType<E, ?>> types = new HashMap<>();
    private final List<ISystem<E>> systems = new CopyOnWriteArrayList<>();

    /** Registering the same id again returns the type registered first. */
    @SuppressWarnings("unchecked")
    public synchronized <T> ComponentType<E, T> registerComponent(Class<T> type, String id, BuilderCodec<T> codec) {
        return (ComponentType<E, T>) types.computeIfAbsent(id, k -> new ComponentType<>(id, constructorOf(type)));
    }

    /** For server-internal components; supplier may be null when the component cannot be created on demand. */
    @SuppressWarnings("unchecked")
    public synchronized <T> ComponentType<E, T> registerComponent(Class<T> type, Supplier<T> supplier) {
        return (ComponentType<E, T>) types.computeIfAbsent(type.getName(), k -> new ComponentType<>(k, supplier));
    }

    public void registerSystem(ISystem<E> system) { systems.add(system); }

    /** Live list, in registration order. */
    public List<ISystem<E>> getSystems() { return systems; }

    private static <T> Supplier<T> constructorOf(Class<T> type) {
        return () -> {
            try {
                Constructor<T> c = type.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create component " + type.getName(), e);
            }
        };
    }
}
