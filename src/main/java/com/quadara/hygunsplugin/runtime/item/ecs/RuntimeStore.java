/*
 * Keeps item entities in a concurrent map from ref to a concurrent map of component type to
 * instance, and drives ticking systems over them. Types are compared by identity, since
 * RuntimeComponentType does not override equals, so each shared type constant is one key. tick
 * collects each system's matches first, then runs the system per index with a chunk and a command
 * buffer whose queued puts and removes apply after that system's whole pass, before the next
 * system matches.
 */
package com.quadara.hygunsplugin.runtime.item.ecs;

import com.dalvania.core.runtime.item.RuntimeItemRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Item entities keyed by RuntimeItemRef, each a map of component type to live component. */
public class RuntimeStore<S> {
    private final Map<RuntimeItemRef, Map<RuntimeComponentType<S, ?>, Object>> entities = new ConcurrentHashMap<>();

    /** Adds the entity if absent; true when it was added. */
    public boolean addEntity(@Nonnull RuntimeItemRef ref) {
        // putIfAbsent keeps an existing entity's components; an empty map goes in only for a new
        // ref.
        return entities.putIfAbsent(ref, new ConcurrentHashMap<>()) == null;
    }

    public boolean removeEntity(@Nonnull RuntimeItemRef ref) {
        return entities.remove(ref) != null;
    }

    public boolean contains(@Nullable RuntimeItemRef ref) {
        return ref != null && entities.containsKey(ref);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getComponent(@Nullable RuntimeItemRef ref, @Nonnull RuntimeComponentType<S, T> type) {
        // The null ref is checked first because ConcurrentHashMap.get throws on a null key.
        Map<RuntimeComponentType<S, ?>, Object> components = ref != null ? entities.get(ref) : null;
        return components != null ? (T) components.get(type) : null;
    }

    /** Gets the component or creates it, adding the entity when it is not known yet. */
    @Nonnull
    @SuppressWarnings("unchecked")
    public <T> T ensureComponent(@Nonnull RuntimeItemRef ref, @Nonnull RuntimeComponentType<S, T> type) {
        // Both computeIfAbsent steps are atomic per key on ConcurrentHashMap, so concurrent
        // callers for the same ref and type get one shared instance.
        return (T) entities.computeIfAbsent(ref, r -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> type.create());
    }

    public <T> void putComponent(@Nonnull RuntimeItemRef ref, @Nonnull RuntimeComponentType<S, T> type, @Nonnull T component) {
        // Replaces any component of that type and creates the entity if absent, whereas
        // removeComponent ignores unknown refs.
        entities.computeIfAbsent(ref, r -> new ConcurrentHashMap<>()).put(type, component);
    }

    public void removeComponent(@Nonnull RuntimeItemRef ref, @Nonnull RuntimeComponentType<S, ?> type) {
        Map<RuntimeComponentType<S, ?>, Object> components = entities.get(ref);
        if (components != null) {
            components.remove(type);
        }
    }

    /** Runs each system once for every entity its query matches; queued changes apply after each system's pass. */
    public void tick(float deltaSeconds, @Nonnull List<? extends RuntimeEntityTickingSystem<S>> systems) {
        for (RuntimeEntityTickingSystem<S> system : systems) {
            RuntimeQuery<S> query = system.getQuery();
            List<RuntimeItemRef> matched = new ArrayList<>();
            // Iteration over the ConcurrentHashMap is weakly consistent, so entities added or
            // removed during matching may or may not be included.
            entities.forEach((ref, components) -> {
                if (query.matches(components.keySet())) {
                    matched.add(ref);
                }
            });
            // A system with no matching entity gets no tick call in that pass.
            if (matched.isEmpty()) {
                continue;
            }
            RuntimeArchetypeChunk<S> chunk = new RuntimeArchetypeChunk<>(this, matched);
            RuntimeCommandBuffer<S> buffer = new RuntimeCommandBuffer<>(this);
            for (int i = 0; i < chunk.size(); i++) {
                system.tick(deltaSeconds, i, chunk, this, buffer);
            }
            buffer.apply();
        }
    }
}
