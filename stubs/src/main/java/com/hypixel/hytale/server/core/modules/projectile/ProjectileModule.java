// Stand-in for the Hytale server API (not the real server): a spawn only creates the projectile entity (no flight, no hits).
package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;
import standin.ClientOutput;

public class ProjectileModule {
    private static final ProjectileModule INSTANCE = new ProjectileModule();

    public static ProjectileModule get() { return INSTANCE; }

    /** A new entity at the shooter's position; null when the shooter is gone or has no position. */
    public Ref<EntityStore> spawnProjectile(Ref<EntityStore> shooter, CommandBuffer<EntityStore> buffer, String projectileId,
                                            float spread, int damage) {
        TransformComponent at = shooter == null || !shooter.isValid() || projectileId == null ? null
            : buffer.getComponent(shooter, EntityModule.get().getTransformComponentType());
        if (at == null) return null;
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(EntityModule.get().getTransformComponentType(), new TransformComponent(new Vector3d(at.getPosition())));
        Ref<EntityStore> ref = buffer.addEntity(holder);
        PlayerRef player = buffer.getComponent(shooter, PlayerRef.getComponentType());
        NPCEntity npc = player == null ? buffer.getComponent(shooter, NPCEntity.getComponentType()) : null;
        ClientOutput.print("projectile " + projectileId + " from " + (player != null ? player.getUsername()
            : npc != null ? npc.getRoleName() : "entity") + " damage " + damage);
        return ref;
    }
}
