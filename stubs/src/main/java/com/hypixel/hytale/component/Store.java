// Stand-in for the Hytale server API (not the real server): the entities of one world: refs, their components, ticking and event systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store<E> implements ComponentAccessor<E> {
    private final ComponentRegistryProxy<E> registry;
    private final E externalData;
    private final Map<Ref<E>, Holder<E>> entities = new LinkedHashMap<>();
    private final CommandBuffer<E> commandBuffer = new CommandBuffer<>(this);

    public Store(ComponentRegistryProxy<E> registry, E externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    @Override
    public E getExternalData() { return externalData; }

    public Ref<E> addEntity(Holder<E> holder) {
        Ref<E> ref = new Ref<>(this);
        entities.put(ref, holder);
        return ref;
    }

    /** Removes the entity and returns its components; the ref becomes invalid. */
    public Holder<E> removeEntity(Ref<E> ref) {
        ref.valid = false;
        return entities.remove(ref);
    }

    private Holder<E> holder(Ref<E> ref) {
        Holder<E> h = ref.getStore() == this ? entities.get(ref) : null;
        if (h == null) throw new IllegalStateException("Invalid entity ref");
        return h;
    }

    @Override
    public <T> T getComponent(Ref<E> ref, ComponentType<E, T> type) {
        Holder<E> h = entities.get(ref);
        return h == null ? null : h.getComponent(type);
    }

    @Override
    public <T> void putComponent(Ref<E> ref, ComponentType<E, T> type, T component) { holder(ref).putComponent(type, component); }

    public <T> void addComponent(Ref<E> ref, ComponentType<E, T> type, T component) { holder(ref).addComponent(type, component); }

    public void removeComponent(Ref<E> ref, ComponentType<E, ?> type) { holder(ref).removeComponent(type); }

    public boolean removeComponentIfExists(Ref<E> ref, ComponentType<E, ?> type) { return tryRemoveComponent(ref, type); }

    @Override
    public boolean tryRemoveComponent(Ref<E> ref, ComponentType<E, ?> type) {
        Holder<E> h = entities.get(ref);
        return h != null && h.tryRemoveComponent(type);
    }

    @Override
    public <T> T ensureAndGetComponent(Ref<E> ref, ComponentType<E, T> type) { return holder(ref).ensureAndGetComponent(type); }

    /** Runs each store ticking system once and each entity ticking system once per matching entity, in dependency order. */
    public void tick(float dt) {
        List<ISystem<E>> systems = orderedSystems();
        for (int i = 0; i < systems.size(); i++) {
            ISystem<E> system = systems.get(i);
            if (system instanceof TickingSystem<E> whole) {
                try {
                    whole.tick(dt, i, this);
                } catch (Throwable e) {
                    System.out.println("[SEVERE] [Store] " + system.getClass().getName() + " failed: " + e);
                    e.printStackTrace(System.out);
                }
            }
            if (!(system instanceof EntityTickingSystem<E> ticking)) continue;
            Query<E> query = ticking.getQuery();
            for (Ref<E> ref : new ArrayList<>(entities.keySet())) {
                Holder<E> h = entities.get(ref);
                if (h == null || (query != null && !query.test(h))) continue;
                try {
                    ticking.tick(dt, 0, new ArchetypeChunk<>(this, ref), this, commandBuffer);
                } catch (Throwable e) {
                    System.out.println("[SEVERE] [Store] " + system.getClass().getName() + " failed: " + e);
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    /** Runs the entity event systems of this event's class for that entity. */
    @Override
    public <Ev> void invoke(Ref<E> ref, Ev event) {
        for (ISystem<E> system : orderedSystems()) {
            if (!(system instanceof EntityEventSystem<E, ?> handler) || !handler.getEventType().isInstance(event)) continue;
            Holder<E> h = entities.get(ref);
            if (h == null) return;
            Query<E> query = handler.getQuery();
            if (query != null && !query.test(h)) continue;
            dispatch(handler, ref, event);
        }
    }

    @SuppressWarnings("unchecked")
    private <Ev> void dispatch(EntityEventSystem<E, ?> handler, Ref<E> ref, Ev event) {
        ((EntityEventSystem<E, Ev>) handler).handle(0, new ArchetypeChunk<>(this, ref), this, commandBuffer, event);
    }

    /** Stable topological order: BEFORE/AFTER dependencies, registration order otherwise. */
    private List<ISystem<E>> orderedSystems() {
        List<ISystem<E>> all = new ArrayList<>(registry.getSystems());
        int n = all.size();
        boolean[][] edge = new boolean[n][n]; // edge[a][b]: a runs before b
        for (int i = 0; i < n; i++) {
            Iterable<Dependency<E>> deps = all.get(i).getDependencies();
            if (deps == null) continue;
            for (Dependency<E> d : deps) {
                if (!(d instanceof SystemDependency<E> sd)) continue;
                for (int j = 0; j < n; j++) {
                    if (j == i || !sd.getSystemClass().isInstance(all.get(j))) continue;
                    if (sd.getOrder() == Order.BEFORE) edge[i][j] = true; else edge[j][i] = true;
                }
            }
        }
        List<ISystem<E>> out = new ArrayList<>(n);
        boolean[] done = new boolean[n];
        for (int round = 0; round < n; round++) {
            int pick = -1;
            for (int j = 0; j < n && pick < 0; j++) {
                if (done[j]) continue;
                boolean free = true;
                for (int i = 0; i < n && free; i++) if (!done[i] && edge[i][j]) free = false;
                if (free) pick = j;
            }
            if (pick < 0) for (int j = 0; j < n && pick < 0; j++) if (!done[j]) pick = j; // cycle: registration order
            done[pick] = true;
            out.add(all.get(pick));
        }
        return out;
    }
}
