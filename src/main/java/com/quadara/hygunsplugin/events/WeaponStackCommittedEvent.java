/*
 * Carries a weapon stack before and after a commit during an interaction, with the context,
 * command buffer, player entity, optional settings and ammo data.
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
 * Both stacks are required and stored as given. The record makes no comparison, so the two may be
 * the same object.
 */
public record WeaponStackCommittedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nonnull ItemStack weaponBefore,
        @Nonnull ItemStack weaponAfter,
        @Nullable GunSettings effectiveSettings,
        @Nonnull AmmoDataComponent ammoData
) implements Event { }
