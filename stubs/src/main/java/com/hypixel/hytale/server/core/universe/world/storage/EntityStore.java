// Stand-in for the Hytale server API (not the real server): the entity store of a world (the ECS store type).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    public static final ComponentRegistryProxy<EntityStore> REGISTRY = new ComponentRegistryProxy<>();
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() { return world; }

    public Store<EntityStore> getStore() { return store; }
}
