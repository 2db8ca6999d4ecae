// Stand-in for the Hytale server API (not the real server): the entity module (transform component type).
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();
    private final ComponentType<EntityStore, TransformComponent> transform =
        EntityStore.REGISTRY.registerComponent(TransformComponent.class, TransformComponent::new);

    public static EntityModule get() { return INSTANCE; }

    public ComponentType<EntityStore, TransformComponent> getTransformComponentType() { return transform; }
}
