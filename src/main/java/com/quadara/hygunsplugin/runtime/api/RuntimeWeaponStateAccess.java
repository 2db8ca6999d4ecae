package com.quadara.hygunsplugin.runtime.api;

import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Entry points to a weapon's runtime state for interactions and inventory jobs. */
public final class RuntimeWeaponStateAccess {
    private static final int DEFAULT_CAPACITY = 1;

    private RuntimeWeaponStateAccess() {
    }

    /** The configured Ammo.Capacity, or 1 when the gun declares none. */
    public static int resolveMaxAmmo(@Nullable GunSettings settings) {
        return resolveMaxAmmo(settings != null ? settings.ammo() : null);
    }

    public static int resolveMaxAmmo(@Nullable WeaponAmmoSettings ammo) {
        Integer capacity = ammo != null ? ammo.capacity() : null;
        return capacity != null ? capacity : DEFAULT_CAPACITY;
    }

    /**
     * Tracks the stack (which may re-stamp it) and returns its live ammo component. The component is
     * seeded once: from the ammo persisted in the stack's metadata, or else as a full magazine of
     * maxAmmo rounds (left dirty, since nothing is persisted yet).
     */
    @Nonnull
    public static AmmoState ensureAmmoForInteraction(@Nonnull ItemStack stack, int maxAmmo) {
        RuntimeItemIdentity.Assignment assignment = ItemRuntimeEcs.ensureTracked(stack);
        AmmoDataComponent ammo = ItemRuntimeEcs.ensureComponent(assignment.ref(), AmmoDataComponent.getComponentType());
        synchronized (ammo) {
            if (!ammo.initialized()) {
                seed(ammo, assignment.stack(), maxAmmo);
            }
        }
        return new AmmoState(assignment.stack(), ammo);
    }

    private static void seed(AmmoDataComponent ammo, ItemStack stack, int maxAmmo) {
        RuntimeWeaponPersistence.PersistedAmmoState persisted = RuntimeWeaponPersistence.readAmmo(stack);
        if (persisted != null) {
            ammo.setMaxAmmo(persisted.maxAmmo());
            ammo.setAmmo(persisted.ammo());
            ammo.setSelectedAmmoItemId(persisted.selectedAmmoItemId());
            ammo.setLoadedAmmoItemId(persisted.loadedAmmoItemId());
            ammo.setLoadedAmmoIcon(persisted.loadedAmmoIcon());
            ammo.clearDirty();
        } else {
            int capacity = Math.max(0, maxAmmo);
            ammo.setMaxAmmo(capacity);
            ammo.setAmmo(capacity);
            ammo.markDirty();
        }
        ammo.setInitialized(true);
    }

    /** The stack to keep (possibly re-stamped) and its live ammo component. */
    public record AmmoState(@Nonnull ItemStack stack, @Nonnull AmmoDataComponent ammo) {
    }
}
