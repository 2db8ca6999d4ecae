package com.dalvania.core.support.hytale.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Dispatched after metadata on the active held stack changes. */
public record HeldStackMetadataChangedEvent(
    @Nullable InteractionContext interactionContext,
    @Nullable Ref<EntityStore> playerEntityRef,
    @Nullable ItemContainer container,
    short slot,
    @Nonnull ItemStack previousStack,
    @Nonnull ItemStack updatedStack,
    @Nonnull String reason
) implements Event {}
