// Stand-in for the Hytale server API (not the real server): the systems that tick interaction managers.
package com.hypixel.hytale.server.core.modules.interaction.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

public final class InteractionSystems {
    private InteractionSystems() {
    }

    /** Starts each entity's queued chains and runs its running ones. */
    public static class TickInteractionManagerSystem extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return InteractionModule.get().getInteractionManagerComponent();
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> commandBuffer) {
            InteractionManager manager = chunk.getComponent(index, InteractionModule.get().getInteractionManagerComponent());
            if (manager != null) {
                manager.tick(chunk.getReferenceTo(index), commandBuffer, dt);
            }
        }
    }

    /** Would send chain progress to the players tracking the entity; the stand-in has no other viewers. */
    public static class TrackerTickSystem extends EntityTickingSystem<EntityStore> {
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return Set.of(new SystemDependency<>(Order.AFTER, TickInteractionManagerSystem.class));
        }

        @Override
        public Query<EntityStore> getQuery() {
            return InteractionModule.get().getInteractionManagerComponent();
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> commandBuffer) {
        }
    }
}
