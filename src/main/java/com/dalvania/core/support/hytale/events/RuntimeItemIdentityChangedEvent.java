package com.dalvania.core.support.hytale.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Runtime item-ref change event carrying the previous and updated refs. */
public record RuntimeItemIdentityChangedEvent(
        @Nullable InteractionContext interactionContext,
        @Nullable Ref<EntityStore> playerEntityRef,
        @Nullable ItemContainer container,
        short slot,
        @Nonnull ItemStack previousStack,
        @Nonnull ItemStack updatedStack,
        @Nullable RuntimeItemRef previousRuntimeRef,
        @Nullable RuntimeItemRef updatedRuntimeRef,
        @Nonnull String reason) implements Event {}
