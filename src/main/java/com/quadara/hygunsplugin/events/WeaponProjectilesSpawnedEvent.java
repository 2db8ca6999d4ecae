/*
 * Lists the projectile entities spawned by one weapon interaction, with the context, command
 * buffer, shooter, stack, optional effective settings and ammo data. The compact constructor swaps
 * the given list for an unmodifiable copy before the record field is assigned.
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

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record WeaponProjectilesSpawnedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nonnull ItemStack weaponStack,
        @Nullable GunSettings effectiveSettings,
        @Nonnull AmmoDataComponent ammoData,
        @Nonnull List<Ref<EntityStore>> spawnedProjectiles
) implements Event {
    public WeaponProjectilesSpawnedEvent {
        // The record field receives this reassigned value. A null list or a null element throws
        // NullPointerException here.
        spawnedProjectiles = List.copyOf(spawnedProjectiles);
    }
}
