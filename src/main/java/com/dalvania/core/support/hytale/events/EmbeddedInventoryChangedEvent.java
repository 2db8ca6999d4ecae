/*
 * Immutable record reporting a change to a stored stack. It carries the same context, player ref,
 * container, slot, before and after stacks and reason as the held-stack metadata events, with no
 * cancel flag or mutable field.
 */
package com.dalvania.core.support.hytale.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record EmbeddedInventoryChangedEvent(
        @Nullable InteractionContext interactionContext,
        @Nullable Ref<EntityStore> playerEntityRef,
        @Nullable ItemContainer container,
        short slot,
        @Nonnull ItemStack previousStack,
        @Nonnull ItemStack updatedStack,
        @Nonnull String reason) implements Event {}
