/*
 * Updates HUD-related state when an entity's active inventory slot changes. The handler maps the
 * entity to a player UUID and then to a HUD session, and does nothing if either is missing. It
 * cancels any reload in progress, clears a pending held-item mutation, and resyncs the player's
 * tracked runtime items. Then it publishes a zoom settings invalidation followed by an ammo HUD
 * invalidation that carries the newly held item, or null for an empty hand.
 */
package com.quadara.hygunsplugin.ui.hud.systems;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.support.hytale.SignatureStatsGuard;
import com.dalvania.core.ui.hud.core.HudScreenRuntime;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.InventorySetActiveSlotEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.events.AmmoHudInvalidatedEvent;
import com.quadara.hygunsplugin.events.ZoomSettingsInvalidatedEvent;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeItemInventorySync;
import com.quadara.hygunsplugin.ui.hud.HudCoordinator;

import java.util.UUID;

import javax.annotation.Nonnull;

public final class ActiveSlotHudUpdateSystem extends EntityEventSystem<EntityStore, InventorySetActiveSlotEvent> {

    public ActiveSlotHudUpdateSystem() {
        super(InventorySetActiveSlotEvent.class);
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity; the filtering to players that have a UUID and a HUD session
        // happens inside handle.
        return Query.any();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InventorySetActiveSlotEvent event) {
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        UUIDComponent uuidComponent = store.getComponent(entityRef, UUIDComponent.getComponentType());
        if (uuidComponent == null) {
            return;
        }

        UUID playerId = uuidComponent.getUuid();
        HudScreenRuntime.Session session = HudCoordinator.getPlayerSession(playerId);
        if (session == null) {
            return;
        }

        // The reload is cancelled before the player-null check below, so switching items ends a
        // reload even when the session holds no player object.
        if (ReloadManager.isReloading(session.getPlayerRef())) {
            ReloadManager.cancel(session.getPlayerRef(), ReloadManager.CancelReason.SWITCHED_ITEM);
        }

        if (session.getPlayer() == null) {
            return;
        }

        // These run before either invalidation event is published, so listeners of those events
        // see the inventory after this resync.
        SignatureStatsGuard.clearPendingHeldMutation(session.getPlayer());
        RuntimeItemInventorySync.ensureTrackedInventoryWithoutSignaturePreservation(session.getPlayer());

        // The event carries this handler's command buffer together with the entity and player
        // refs.
        EventBus.global().publish(new ZoomSettingsInvalidatedEvent(
                entityRef,
                session.getPlayerRef(),
                commandBuffer,
                ZoomSettingsInvalidatedEvent.Reason.ACTIVE_SLOT_CHANGED));

        ItemStack heldItem = PlayerInventoryAccess.getItemInHand(session.getPlayer());
        // Both branches publish the same event with the same reason; they differ only in the held
        // item, which is null when the hand is empty.
        if (heldItem == null) {
            EventBus.global().publish(new AmmoHudInvalidatedEvent(
                    commandBuffer,
                    entityRef,
                    session.getPlayerRef(),
                    session.getPlayer(),
                    null,
                    true,
                    AmmoHudInvalidatedEvent.Reason.ACTIVE_SLOT_CHANGED));
            return;
        }

        EventBus.global().publish(new AmmoHudInvalidatedEvent(
                commandBuffer,
                entityRef,
                session.getPlayerRef(),
                session.getPlayer(),
                heldItem,
                true,
                AmmoHudInvalidatedEvent.Reason.ACTIVE_SLOT_CHANGED));
    }
}
