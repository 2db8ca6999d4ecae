/*
 * Carries a pending metadata write on a held stack so listeners can veto it through the cancelled
 * flag or swap in a different result with setUpdatedStack. The write is described by the
 * container, slot, stack before and after, and a reason string. Every field except updatedStack
 * and cancelled is fixed at construction. The context, player ref and container may be null, while
 * both stacks and the reason are declared non-null.
 */
package com.dalvania.core.support.hytale.events;

import com.dalvania.core.events.CancellableEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Cancellable companion event for validating or transforming metadata writes to the active held stack. */
public final class BeforeHeldStackMetadataChangeEvent implements CancellableEvent {

    private final InteractionContext interactionContext;
    private final Ref<EntityStore> playerEntityRef;
    private final ItemContainer container;
    private final short slot;
    private final ItemStack previousStack;
    /**
     * Left non-final so listeners can replace the proposed result; it is the only payload field
     * that can change after construction.
     */
    private ItemStack updatedStack;
    private final String reason;
    /**
     * Starts false, so the write stays allowed until some listener sets it.
     */
    private boolean cancelled;

    public BeforeHeldStackMetadataChangeEvent(
        @Nullable InteractionContext interactionContext,
        @Nullable Ref<EntityStore> playerEntityRef,
        @Nullable ItemContainer container,
        short slot,
        @Nonnull ItemStack previousStack,
        @Nonnull ItemStack updatedStack,
        @Nonnull String reason
    ) {
        this.interactionContext = interactionContext;
        this.playerEntityRef = playerEntityRef;
        this.container = container;
        this.slot = slot;
        this.previousStack = previousStack;
        this.updatedStack = updatedStack;
        this.reason = reason;
    }

    @Nullable
    public InteractionContext interactionContext() {
        return interactionContext;
    }

    @Nullable
    public Ref<EntityStore> playerEntityRef() {
        return playerEntityRef;
    }

    @Nullable
    public ItemContainer container() {
        return container;
    }

    public short slot() {
        return slot;
    }

    @Nonnull
    public ItemStack previousStack() {
        return previousStack;
    }

    @Nonnull
    public ItemStack updatedStack() {
        return updatedStack;
    }

    /**
     * Replaces only the proposed stack; previousStack is untouched, so later listeners can still
     * compare against the original.
     */
    public void setUpdatedStack(@Nonnull ItemStack updatedStack) {
        this.updatedStack = updatedStack;
    }

    @Nonnull
    public String reason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
