// Stand-in for the Hytale server API (not the real server): the component of an NPC (its role).
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = EntityStore.REGISTRY.registerComponent(NPCEntity.class, null);
    private final String roleName;

    public NPCEntity(String roleName) { this.roleName = roleName; }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public String getRoleName() { return roleName; }
}
