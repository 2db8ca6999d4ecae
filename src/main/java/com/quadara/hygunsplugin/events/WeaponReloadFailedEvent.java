/*
 * Reports a reload attempt that failed, with one of nine reason constants. Only the context,
 * command buffer, entity ref and reason are required. The player, stack, settings and ammo data
 * may each be null, so listeners must check every one of them before use.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record WeaponReloadFailedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nullable Player player,
        @Nullable ItemStack weaponStack,
        @Nullable GunSettings effectiveSettings,
        @Nullable AmmoDataComponent ammoData,
        @Nonnull Reason reason
) implements Event {
    /**
     * Nine causes; the record stores one and attaches no behaviour to it, so all per-cause
     * handling lives in listeners.
     */
    public enum Reason {
        INVALID_CONTEXT,
        NO_PLAYER_REF,
        ALREADY_RELOADING,
        AMMO_NOT_INITIALIZED,
        AMMO_FULL,
        NO_AMMO_CONTAINER,
        NO_AMMO_TYPE,
        NO_AMMO_IN_INVENTORY,
        BEFORE_RELOAD_CANCELLED
    }
}
