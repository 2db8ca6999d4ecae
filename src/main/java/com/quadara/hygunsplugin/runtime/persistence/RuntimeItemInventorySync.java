package com.quadara.hygunsplugin.runtime.persistence;

import com.dalvania.core.support.hytale.ItemStackUtils;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.gameplay.tooltip.WeaponTooltipInventoryUpdater;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;

import javax.annotation.Nullable;

public final class RuntimeItemInventorySync {

    private RuntimeItemInventorySync() {
    }

    /**
     * Tracks every gun in the player's hotbar, storage, backpack and utility sections and seeds its
     * ammo state from the stack's metadata. A re-stamped stack is written straight back to its slot,
     * without the signature-stats-preserving mutation path and without events. Then the weapon
     * and attachment tooltips of the synced inventory are refreshed.
     */
    public static void ensureTrackedInventoryWithoutSignaturePreservation(@Nullable Player player) {
        if (player == null) {
            return;
        }
        String worldName = player.getWorld() != null ? player.getWorld().getName() : null;
        sync(PlayerInventoryAccess.getHotbar(player), worldName);
        sync(PlayerInventoryAccess.getStorage(player), worldName);
        sync(PlayerInventoryAccess.getBackpack(player), worldName);
        sync(PlayerInventoryAccess.getUtility(player), worldName);
        WeaponTooltipInventoryUpdater.updatePlayerWeaponsAndAttachmentsOnce(player);
    }

    private static void sync(@Nullable ItemContainer container, @Nullable String worldName) {
        if (container == null) {
            return;
        }
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack stack = container.getItemStack(slot);
            if (ItemStack.isEmpty(stack)) {
                continue;
            }
            GunSettings settings = GunRegistry.getSettings(stack);
            if (settings == null) {
                continue;
            }
            ItemStack tracked = ItemRuntimeEcs.ensureTracked(stack, worldName).stack();
            RuntimeWeaponStateAccess.AmmoState state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(
                    tracked, RuntimeWeaponStateAccess.resolveMaxAmmo(settings));
            ItemStackUtils.replaceSlotIfChanged(container, slot, stack, state.stack());
        }
    }
}
