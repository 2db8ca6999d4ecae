/*
 * Gives null-safe access to the sections of a player's inventory. The held-item and section
 * getters go through the private inventory helper, so a missing player or inventory gives null
 * rather than an exception. getHeldItemLocation finds the active hotbar slot along with its
 * container and stack, and isHeldSlot checks a given container and slot against that location. An
 * empty stack is reported as null, so callers need only one check.
 */
package com.dalvania.core.support.hytale;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Null-safe access to a player's inventory sections. The held item is the active hotbar slot.
 */
public final class PlayerInventoryAccess {
    private PlayerInventoryAccess() {
    }

    /**
     * The stack is read once, when the location is built, and is null for an empty slot. It does
     * not follow later writes to that slot.
     */
    public record HeldItemLocation(@Nonnull ItemContainer container, short slot, @Nullable ItemStack stack) {
    }

    public static boolean isHeldSlot(@Nullable Player player, @Nullable ItemContainer container, short slot) {
        // Containers are compared by reference, not by equals. A different container object never
        // matches, even if it shows the same hotbar contents.
        HeldItemLocation held = getHeldItemLocation(player);
        return held != null && container != null && held.container() == container && held.slot() == slot;
    }

    /**
     * Hotbar container, active slot and the stack there (null when empty); null without a player
     * or an active slot.
     */
    @Nullable
    public static HeldItemLocation getHeldItemLocation(@Nullable Player player) {
        Inventory inventory = inventory(player);
        ItemContainer hotbar = inventory != null ? inventory.getHotbar() : null;
        // A missing player, inventory or hotbar all end here.
        if (hotbar == null) {
            return null;
        }
        // The active slot is checked against the hotbar capacity before getItemStack is called.
        // For example, a slot of -1, or 9 on a 9-slot hotbar, gives null.
        short slot = inventory.getActiveHotbarSlot();
        if (slot < 0 || slot >= hotbar.getCapacity()) {
            return null;
        }
        ItemStack stack = hotbar.getItemStack(slot);
        // For an empty hand the container and slot are still returned, with a null stack, so
        // callers can still write into that slot.
        return new HeldItemLocation(hotbar, slot, ItemStack.isEmpty(stack) ? null : stack);
    }

    @Nullable
    public static Ref<EntityStore> getReference(@Nullable Player player) {
        return player != null ? player.getReference() : null;
    }

    /** Null for an empty hand. */
    @Nullable
    public static ItemStack getItemInHand(@Nullable Player player) {
        Inventory inventory = inventory(player);
        ItemStack stack = inventory != null ? inventory.getItemInHand() : null;
        // ItemStack.isEmpty covers both a null stack and an empty one, so callers only test for
        // null.
        return ItemStack.isEmpty(stack) ? null : stack;
    }

    @Nullable
    public static ItemContainer getStorage(@Nullable Player player) {
        Inventory inventory = inventory(player);
        return inventory != null ? inventory.getStorage() : null;
    }

    @Nullable
    public static ItemContainer getHotbar(@Nullable Player player) {
        Inventory inventory = inventory(player);
        return inventory != null ? inventory.getHotbar() : null;
    }

    @Nullable
    public static ItemContainer getUtility(@Nullable Player player) {
        Inventory inventory = inventory(player);
        return inventory != null ? inventory.getUtility() : null;
    }

    @Nullable
    public static ItemContainer getBackpack(@Nullable Player player) {
        Inventory inventory = inventory(player);
        return inventory != null ? inventory.getBackpack() : null;
    }

    @Nullable
    public static ItemContainer getCombinedBackpackStorageHotbar(@Nullable Player player) {
        Inventory inventory = inventory(player);
        return inventory != null ? inventory.getCombinedBackpackStorageHotbar() : null;
    }

    @Nullable
    private static Inventory inventory(@Nullable Player player) {
        // All the section getters rely on this one null guard. A player whose getInventory returns
        // null is treated the same as no player.
        return player != null ? player.getInventory() : null;
    }
}
