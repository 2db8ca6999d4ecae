// Stand-in for the Hytale server API (not the real server): a bag of components (detached, or the live components of an entity in a Store).
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<E> {
    private final Map<ComponentType<E, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<E, T> type) { return (T) components.get(type); }

    public <T> void putComponent(ComponentType<E, T> type, T component) { components.put(type, component); }

    public <T> void addComponent(ComponentType<E, T> type, T component) {
        if (components.containsKey(type)) throw new IllegalArgumentException("Component already present: " + type.getId());
        components.put(type, component);
    }

    public void removeComponent(ComponentType<E, ?> type) {
        if (components.remove(type) == null) throw new IllegalArgumentException("Component not present: " + type.getId());
    }

    public boolean tryRemoveComponent(ComponentType<E, ?> type) { return components.remove(type) != null; }

    public <T> T ensureAndGetComponent(ComponentType<E, T> type) {
        T c = getComponent(type);
        if (c == null) putComponent(type, c = type.newInstance());
        return c;
    }
}
