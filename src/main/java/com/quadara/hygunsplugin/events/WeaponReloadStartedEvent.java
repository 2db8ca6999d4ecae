/*
 * Announces a reload that has begun. It gives the interaction context, command buffer, player
 * entity, weapon stack and runtime ref, its ammo data and the WeaponReloadComponent passed for it.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.WeaponReloadComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Unlike the failed event, the stack, runtime ref and ammo data are required here, while the
 * player ref and player stay nullable. The components are stored as references, not copies.
 */
public record WeaponReloadStartedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nullable Player player,
        @Nonnull ItemStack weaponStack,
        @Nonnull RuntimeItemRef weaponRuntimeRef,
        @Nonnull AmmoDataComponent ammoData,
        @Nonnull WeaponReloadComponent reload
) implements Event { }
