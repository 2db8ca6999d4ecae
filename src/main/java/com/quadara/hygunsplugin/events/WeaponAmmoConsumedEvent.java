/*
 * Records one ammo consumption during a weapon interaction, with the context, command buffer,
 * player, stack, optional effective settings and the ammo component.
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

/**
 * The three counts are stored as passed, with no check or clamp. A relation such as ammoAfter
 * equals ammoBefore minus amount (10 - 1 = 9) holds only if the caller built it that way.
 */
public record WeaponAmmoConsumedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nonnull ItemStack weaponStack,
        @Nullable GunSettings effectiveSettings,
        @Nonnull AmmoDataComponent ammoData,
        int amount,
        int ammoBefore,
        int ammoAfter
) implements Event { }
