package com.dalvania.core.support.hytale;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Writes a new stack into the slot an interaction holds and into the context itself.
 */
public final class HeldItemSync {
    private HeldItemSync() {
    }

    /**
     * The evented write: goes through ItemStackMutationService, so listeners may veto or replace
     * the stack. Returns the stack now held (previous when nothing was written).
     */
    @Nonnull
    public static ItemStack updateHeldItem(@Nonnull InteractionContext context,
                                           @Nonnull Ref<EntityStore> playerEntityRef,
                                           @Nonnull ItemStack previous,
                                           @Nonnull ItemStack updated) {
        return ItemStackMutationService.commitHeldMetadataChange(context, playerEntityRef, previous, updated,
                ItemStackMutationService.REASON_HELD_ITEM_SYNC);
    }

    /**
     * Swaps previous for updated in the held slot (only while the slot still holds previous) and
     * sets the context's held item; publishes nothing. Returns false when the slot write failed.
     */
    public static boolean updateHeldItemRaw(@Nonnull InteractionContext context,
                                            @Nonnull ItemStack previous,
                                            @Nonnull ItemStack updated) {
        ItemContainer container = context.getHeldItemContainer();
        short slot = context.getHeldItemSlot();
        if (container != null && (slot < 0 || slot >= container.getCapacity()
                || !container.replaceItemStackInSlot(slot, previous, updated).succeeded())) {
            return false;
        }
        context.setHeldItem(updated);
        return true;
    }
}
