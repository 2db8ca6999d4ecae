package com.quadara.hygunsplugin.gameplay.ammo;

import com.dalvania.core.support.text.ValueUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MaterialTransaction;
import com.quadara.hygunsplugin.content.ammo.AmmoDefinition;
import com.quadara.hygunsplugin.content.registry.AmmoRegistry;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's ammunition: the rounds are ordinary items anywhere in the hotbar, storage or backpack.
 */
public final class AmmoService {

    private AmmoService() {
    }

    /** The player's backpack, storage and hotbar seen as one container; null without an inventory. */
    @Nullable
    public static CombinedItemContainer getAmmoContainer(@Nullable Player player) {
        Inventory inventory = player != null ? player.getInventory() : null;
        return inventory != null ? inventory.getCombinedBackpackStorageHotbar() : null;
    }

    /** Rounds of the item that can be taken out of the container; 0 for no container or no id. */
    public static int countAmmo(@Nullable CombinedItemContainer container, @Nullable String itemId) {
        String id = ValueUtils.Checks.nonBlankOrNull(itemId);
        if (container == null || id == null) {
            return 0;
        }
        return container.countRemovableMaterial(material(id, 1), true);
    }

    /** Takes up to amount rounds of the item out of the container and returns how many were taken. */
    public static int removeAmmo(@Nullable CombinedItemContainer container, @Nullable String itemId, int amount) {
        String id = ValueUtils.Checks.nonBlankOrNull(itemId);
        if (container == null || id == null || amount <= 0) {
            return 0;
        }
        int take = Math.min(amount, countAmmo(container, id));
        if (take <= 0) {
            return 0;
        }
        ListTransaction<MaterialTransaction> transaction = container.removeMaterials(List.of(material(id, take)), false, false, true);
        List<MaterialTransaction> list = transaction.getList();
        return list.isEmpty() ? 0 : take - Math.max(0, list.get(0).getRemainder());
    }

    /**
     * The ammo to load: the loaded ammo while compatible and still in the container, else the
     * selected ammo when compatible, else the first compatible ammo item in the container (slot
     * order). With none of those present it names the ammo the gun would need, so the reload is
     * refused for want of rounds rather than of a type: the loaded ammo if compatible, else the
     * registry default among the compatible ammo; null when no ammo fits the gun at all.
     */
    @Nullable
    public static String resolvePreferredAmmoItemId(
            @Nonnull AmmoDataComponent ammo,
            @Nullable WeaponAmmoSettings weaponAmmo,
            @Nullable CombinedItemContainer combined
    ) {
        String loaded = ValueUtils.Checks.nonBlankOrNull(ammo.loadedAmmoItemId());
        boolean loadedFits = compatible(weaponAmmo, loaded);
        if (loadedFits && countAmmo(combined, loaded) > 0) {
            return loaded;
        }
        String selected = ValueUtils.Checks.nonBlankOrNull(ammo.selectedAmmoItemId());
        if (compatible(weaponAmmo, selected)) {
            return selected;
        }
        if (combined != null) {
            for (short slot = 0; slot < combined.getCapacity(); slot++) {
                ItemStack stack = combined.getItemStack(slot);
                if (stack != null && compatible(weaponAmmo, stack.getItemId())) {
                    return stack.getItemId();
                }
            }
        }
        if (loadedFits) {
            return loaded;
        }
        Map<String, AmmoDefinition> candidates = new LinkedHashMap<>();
        AmmoRegistry.snapshot().forEach((id, definition) -> {
            if (AmmoRegistry.isCompatible(weaponAmmo, definition)) {
                candidates.put(id, definition);
            }
        });
        return AmmoRegistry.resolveDefaultAmmoItemId(candidates);
    }

    private static boolean compatible(@Nullable WeaponAmmoSettings weaponAmmo, @Nullable String itemId) {
        return itemId != null && AmmoRegistry.isCompatible(weaponAmmo, AmmoRegistry.getAmmo(itemId));
    }

    private static MaterialQuantity material(String itemId, int quantity) {
        return new MaterialQuantity(itemId, null, null, quantity, null);
    }
}
