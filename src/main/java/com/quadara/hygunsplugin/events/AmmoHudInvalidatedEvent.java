/*
 * Carries a snapshot asking for a weapon HUD refresh. Every context field is nullable, so a
 * request can be raised even without a command buffer, entity, player or item at hand. The reason
 * component is the one value each event must supply.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Emitted when the selected weapon HUD should be refreshed.
 */
public record AmmoHudInvalidatedEvent(
        @Nullable CommandBuffer<EntityStore> commandBuffer,
        @Nullable Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nullable Player player,
        @Nullable ItemStack itemStack,
        boolean runtimeSafe,
        @Nonnull Reason reason
) implements Event {
    /**
     * Each publisher picks one of these triggers. The reason component is marked non-null, so
     * every event names exactly one case.
     */
    public enum Reason {
        WEAPON_FIRED,
        WEAPON_FIRE_FAILED,
        AMMO_CHANGED,
        AMMO_SELECTED,
        RELOAD_CHANGED,
        AMMO_CAPACITY_CHANGED,
        INVENTORY_CHANGED,
        ACTIVE_SLOT_CHANGED,
        PLAYER_READY,
        EXPLICIT_REQUEST
    }
}
