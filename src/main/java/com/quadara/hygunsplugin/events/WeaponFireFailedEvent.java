/*
 * Reports a weapon interaction that ended without a completed shot, with the context, command
 * buffer, player entity, stack and a reason constant. Settings and ammo data are nullable, so
 * listeners handling any reason must check them before use.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record WeaponFireFailedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nonnull ItemStack weaponStack,
        @Nullable GunSettings effectiveSettings,
        @Nullable AmmoDataComponent ammoData,
        @Nonnull Reason reason
) implements Event {
    /**
     * ordinal() follows declaration order, so reordering these eight constants changes any stored
     * or compared ordinal values.
     */
    public enum Reason {
        BEFORE_FIRE_CANCELLED,
        FIRE_DELAY_BLOCKED,
        RELOADING,
        AMMO_NOT_INITIALIZED,
        WEAPON_DURABILITY_DEPLETED,
        NO_AMMO,
        PROJECTILE_SPAWN_FAILED,
        AMMO_CONSUME_FAILED
    }
}
