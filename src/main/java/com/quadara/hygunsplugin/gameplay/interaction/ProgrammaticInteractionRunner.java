/*
 * Lets any code ask for a reload of a player's held item and carries it out later, on the entity
 * tick. requestHeldReload puts the player's UUID into a shared concurrent set. The nested System
 * visits every entity with an interaction manager, removes that entity's UUID from the set, and
 * acts only if it was there. It then builds an Ability3 context for the held item, looks up the
 * reload root registered for that item, checks the manager's rules and queues the chain. The
 * system is ordered before the interaction manager's own tick system, so the queued chain is
 * already in the manager when that system runs.
 */
package com.quadara.hygunsplugin.gameplay.interaction;

import com.dalvania.core.support.hytale.HeldItemAbilityOverrides;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.system.InteractionSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.registry.ProgrammaticReloadRootRegistry;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility to queue and execute interactions programmatically when conditions are met.
 */
public final class ProgrammaticInteractionRunner {

    /**
     * Pending requests keyed by player UUID. Because this is a set, several requests before the
     * next tick collapse into one reload attempt. The concurrent key set lets requests be added
     * while the tick removes them, with no extra locking.
     */
    private static final Set<UUID> RELOAD_REQUESTS = ConcurrentHashMap.newKeySet();

    private ProgrammaticInteractionRunner() {
    }

    /**
     * A null player or a null UUID is ignored without error. A stored request does nothing until
     * the system next ticks that player's entity.
     */
    public static void requestHeldReload(@Nullable PlayerRef playerRef) {
        if (playerRef == null || playerRef.getUuid() == null) {
            return;
        }
        RELOAD_REQUESTS.add(playerRef.getUuid());
    }

    /**
     * Returns true only if a request was present, and removes it at the same time. Each request
     * therefore leads to at most one attempt, and a failed attempt is not retried.
     */
    private static boolean consumeReloadRequest(@Nullable PlayerRef playerRef) {
        if (playerRef == null || playerRef.getUuid() == null) {
            return false;
        }
        return RELOAD_REQUESTS.remove(playerRef.getUuid());
    }

    /**
     * Every early return below drops the request for good, because it was already consumed. The
     * steps are: no held item or an empty stack, no item behind the stack, no reload root
     * registered for that item, or rules that reject the chain.
     */
    private static void runHeldReload(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull InteractionManager manager,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        InteractionContext context = HeldItemAbilityOverrides.forHeldItem(
            manager,
            ref,
            InteractionType.Ability3,
            commandBuffer
        );
        if (context.getHeldItem() == null || context.getHeldItem().isEmpty()) {
            return;
        }

        var held = context.getHeldItem().getItem();
        if (held == null) {
            return;
        }

        RootInteraction root = ProgrammaticReloadRootRegistry.getReloadRoot(held);
        if (root == null) {
            return;
        }

        InteractionChain chain = manager.initChain(InteractionType.Ability3, context, root, false);
        // When the manager's rules reject the new chain, it is discarded rather than queued.
        if (!manager.applyRules(context, chain.getChainData(), InteractionType.Ability3, root)) {
            return;
        }

        manager.queueExecuteChain(chain);
    }

    /**
     * Single-threaded tick that turns consumed requests into queued reload chains.
     */
    public static final class System extends EntityTickingSystem<EntityStore> {
        private final ComponentType<EntityStore, InteractionManager> interactionManagerComponent =
            InteractionModule.get().getInteractionManagerComponent();

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            // Running before TickInteractionManagerSystem means a chain queued here is already in
            // the manager when that system ticks this frame.
            return Set.of(new SystemDependency<>(Order.BEFORE, InteractionSystems.TickInteractionManagerSystem.class));
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Matches any entity with an interaction manager, including entities that are not
            // players. Those have no PlayerRef, so consumeReloadRequest returns false and the tick
            // ends.
            return this.interactionManagerComponent;
        }

        @Override
        public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
        ) {
            PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
            // The request is consumed before the manager and ref are checked. If the ref is
            // invalid, the request is lost and not kept for a later tick.
            if (!consumeReloadRequest(playerRef)) {
                return;
            }

            InteractionManager manager = archetypeChunk.getComponent(index, this.interactionManagerComponent);
            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            if (manager == null || ref == null || !ref.isValid()) {
                return;
            }
            runHeldReload(ref, manager, commandBuffer);
        }

        @Override
        public boolean isParallel(int archetypeChunkSize, int taskCount) {
            // Entities are ticked on one thread, so calls into runHeldReload and the manager
            // happen one at a time.
            return false;
        }
    }
}
