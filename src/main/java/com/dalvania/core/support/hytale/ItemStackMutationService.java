/*
 * Changes the metadata of an item stack sitting in a held slot or any container slot, and
 * announces held-slot changes through the global EventBus. Both public entry points first drop
 * calls where the stack did not change. For a held slot they publish a cancellable
 * BeforeHeldStackMetadataChangeEvent, write whatever stack that event reports afterwards, then
 * call publishPostCommitEvents. That method always sends HeldStackMetadataChangedEvent and,
 * depending on what differs, an embedded-inventory event and a runtime-identity event. Slots that
 * are not held are overwritten directly with no events at all.
 */
package com.dalvania.core.support.hytale;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.support.hytale.events.BeforeHeldStackMetadataChangeEvent;
import com.dalvania.core.support.hytale.events.EmbeddedInventoryChangedEvent;
import com.dalvania.core.support.hytale.events.HeldStackMetadataChangedEvent;
import com.dalvania.core.support.hytale.events.RuntimeItemIdentityChangedEvent;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * Applies item metadata changes and publishes the related change events.
 */
public final class ItemStackMutationService {
    public static final String REASON_HELD_ITEM_SYNC = "HeldItemSync";

    private ItemStackMutationService() {}

    @Nonnull
    public static ItemStack commitHeldMetadataChange(@Nonnull InteractionContext interactionContext,
                                                     @Nonnull Ref<EntityStore> playerEntityRef,
                                                     @Nonnull ItemStack previousStack,
                                                     @Nonnull ItemStack updatedStack,
                                                     @Nonnull String reason) {
        // Returning previousStack untouched tells the caller nothing was written, and no event is
        // published for a no-op change.
        if (!ItemStackUtils.changed(previousStack, updatedStack)) {
            return previousStack;
        }

        // Container and slot are read from the context before publishing so every event in this
        // call names the same held location.
        ItemContainer container = interactionContext.getHeldItemContainer();
        short slot = interactionContext.getHeldItemSlot();
        BeforeHeldStackMetadataChangeEvent beforeEvent =
            new BeforeHeldStackMetadataChangeEvent(interactionContext, playerEntityRef, container, slot,
                previousStack, updatedStack, reason);
        EventBus.global().publish(beforeEvent);
        // A cancelled change writes nothing and skips the post-commit events, so listeners of
        // those never see a change that did not happen.
        if (beforeEvent.isCancelled()) {
            return previousStack;
        }

        // The stack written is the one read back from the event after publication, not the
        // updatedStack argument.
        ItemStack committed = beforeEvent.updatedStack();
        // The write happens before the post-commit events so their listeners observe the new held
        // stack.
        HeldItemSync.updateHeldItemRaw(interactionContext, previousStack, committed);
        publishPostCommitEvents(interactionContext, playerEntityRef, container, slot, previousStack, committed, reason);
        return committed;
    }

    /**
     * Returns true only when replaceItemStackInSlot was called; the result of that container call
     * itself is not checked.
     */
    public static boolean replaceSlotMetadataChange(@Nullable Ref<EntityStore> playerEntityRef,
                                                    @Nullable ItemContainer container,
                                                    short slot,
                                                    @Nullable ItemStack previousStack,
                                                    @Nullable ItemStack updatedStack,
                                                    @Nonnull String reason) {
        // Slots must lie in [0, capacity); with capacity 9, slot 8 passes while slot 9 or -1
        // returns false.
        if (container == null || slot < 0 || slot >= container.getCapacity()) {
            return false;
        }
        if (!ItemStackUtils.changed(previousStack, updatedStack)) {
            return false;
        }

        Player player = getPlayer(playerEntityRef);
        boolean heldSlot = PlayerInventoryAccess.isHeldSlot(player, container, slot);
        // Non-held slots are replaced silently, without the before or post-commit events.
        if (!heldSlot) {
            container.replaceItemStackInSlot(slot, previousStack, updatedStack);
            return true;
        }

        BeforeHeldStackMetadataChangeEvent beforeEvent =
            new BeforeHeldStackMetadataChangeEvent(null, playerEntityRef, container, slot, previousStack, updatedStack, reason);
        EventBus.global().publish(beforeEvent);
        if (beforeEvent.isCancelled()) {
            return false;
        }

        ItemStack committed = beforeEvent.updatedStack();
        container.replaceItemStackInSlot(slot, previousStack, committed);
        publishPostCommitEvents(null, playerEntityRef, container, slot, previousStack, committed, reason);
        return true;
    }

    private static void publishPostCommitEvents(@Nullable InteractionContext interactionContext,
                                                @Nullable Ref<EntityStore> playerEntityRef,
                                                @Nullable ItemContainer container,
                                                short slot,
                                                @Nonnull ItemStack previousStack,
                                                @Nonnull ItemStack updatedStack,
                                                @Nonnull String reason) {
        EventBus.global().publish(new HeldStackMetadataChangedEvent(interactionContext, playerEntityRef, container, slot,
            previousStack, updatedStack, reason));

        // Compares only the embedded container entry of each stack's metadata, so changes
        // elsewhere in the metadata do not raise this event.
        if (embeddedInventoryChanged(previousStack, updatedStack)) {
            EventBus.global().publish(new EmbeddedInventoryChangedEvent(interactionContext, playerEntityRef, container, slot,
                previousStack, updatedStack, reason));
        }

        // Announce an identity change when the stack now resolves to a different runtime item.
        RuntimeItemRef previousRuntimeRef = RuntimeItemIdentity.resolve(previousStack);
        RuntimeItemRef updatedRuntimeRef = RuntimeItemIdentity.resolve(updatedStack);
        // Objects.equals treats two null refs as equal, so stacks that resolve to no runtime item
        // on both sides raise no identity event.
        if (!Objects.equals(previousRuntimeRef, updatedRuntimeRef)) {
            EventBus.global().publish(new RuntimeItemIdentityChangedEvent(interactionContext, playerEntityRef, container, slot,
                previousStack, updatedStack, previousRuntimeRef, updatedRuntimeRef, reason));
        }
    }

    private static boolean embeddedInventoryChanged(@Nonnull ItemStack previousStack, @Nonnull ItemStack updatedStack) {
        return !Objects.equals(embeddedInventory(previousStack), embeddedInventory(updatedStack));
    }

    /**
     * Yields null when the stack, its metadata or the container entry is missing, so two stacks
     * without embedded containers compare as unchanged.
     */
    @Nullable
    private static BsonDocument embeddedInventory(@Nullable ItemStack stack) {
        BsonDocument metadata = stack != null ? stack.getMetadata() : null;
        BsonDocument container = metadata != null ? ItemStackItemContainer.CONTAINER_CODEC.getOrNull(metadata, EmptyExtraInfo.EMPTY) : null;
        return container != null ? container.clone() : null;
    }

    /**
     * Returns null for a null or invalid ref, and any Throwable while reading the store is
     * swallowed and treated the same way.
     */
    @Nullable
    private static Player getPlayer(@Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        try {
            Store<EntityStore> store = ref.getStore();
            return store.getComponent(ref, Player.getComponentType());
        } catch (Throwable ignored) {
            return null;
        }
    }
}
