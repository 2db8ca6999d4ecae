/*
 * Holds a weapon's loaded round count, capacity and ammo item ids as one item-runtime component,
 * created by the AMMO_DATA type's factory. Each value setter ORs a change check into the dirty
 * flag, so once set it stays set until clearDirty, however later values change. The initialized
 * flag is outside that tracking; RuntimeWeaponStateAccess seeds the component once, then calls
 * clearDirty after loading persisted values or markDirty after filling a fresh magazine.
 */
package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.component.Component;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeStore;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeComponentType;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A weapon's loaded ammo. Setters mark the component dirty when a value changes, so the change gets
 * persisted into the stack's metadata; commits clear the flag.
 */
public final class AmmoDataComponent implements Component<ItemRuntimeStore> {
    /**
     * Kept exactly as set: no setter clamps it against maxAmmo or zero; only effectiveAmmo does.
     */
    private int ammo;
    private int maxAmmo;
    private boolean initialized;
    @Nullable
    private String selectedAmmoItemId;
    @Nullable
    private String loadedAmmoItemId;
    @Nullable
    private String loadedAmmoIcon;
    /**
     * Set by any changing setter or markDirty; only clearDirty resets it.
     */
    private boolean dirty;

    public static RuntimeComponentType<ItemRuntimeStore, AmmoDataComponent> getComponentType() {
        return ItemRuntimeEcs.AMMO_DATA_TYPE;
    }

    public int ammo() {
        return ammo;
    }

    public int maxAmmo() {
        return maxAmmo;
    }

    /** The rounds that can actually be fired: the loaded count clamped to [0, maxAmmo]. */
    public int effectiveAmmo() {
        // The inner min applies the cap and the outer max the floor: with maxAmmo 30, ammo 35
        // gives 30 and ammo -2 gives 0; a negative maxAmmo also gives 0, because the max runs
        // last.
        return Math.max(0, Math.min(ammo, maxAmmo));
    }

    /** True once the state was seeded, from persisted metadata or a full magazine. */
    public boolean initialized() {
        return initialized;
    }

    @Nullable
    public String selectedAmmoItemId() {
        return selectedAmmoItemId;
    }

    @Nullable
    public String loadedAmmoItemId() {
        return loadedAmmoItemId;
    }

    @Nullable
    public String loadedAmmoIcon() {
        return loadedAmmoIcon;
    }

    public boolean dirty() {
        return dirty;
    }

    public void setAmmo(int ammo) {
        // OR-assign keeps an earlier change flagged: setting 5 over 10 and then back to 10 still
        // leaves dirty true.
        dirty |= this.ammo != ammo;
        this.ammo = ammo;
    }

    public void setMaxAmmo(int maxAmmo) {
        dirty |= this.maxAmmo != maxAmmo;
        this.maxAmmo = maxAmmo;
    }

    public void setInitialized(boolean initialized) {
        // Leaves dirty alone, so marking the state seeded does not by itself call for persistence.
        this.initialized = initialized;
    }

    public void setSelectedAmmoItemId(@Nullable String selectedAmmoItemId) {
        // Objects.equals counts two nulls as equal, so setting null over null does not mark dirty.
        dirty |= !Objects.equals(this.selectedAmmoItemId, selectedAmmoItemId);
        this.selectedAmmoItemId = selectedAmmoItemId;
    }

    public void setLoadedAmmoItemId(@Nullable String loadedAmmoItemId) {
        dirty |= !Objects.equals(this.loadedAmmoItemId, loadedAmmoItemId);
        this.loadedAmmoItemId = loadedAmmoItemId;
    }

    public void setLoadedAmmoIcon(@Nullable String loadedAmmoIcon) {
        dirty |= !Objects.equals(this.loadedAmmoIcon, loadedAmmoIcon);
        this.loadedAmmoIcon = loadedAmmoIcon;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }

    @Override
    public AmmoDataComponent clone() {
        // Copies every field, dirty included, so a copy made before a commit still shows the
        // change as unsaved.
        AmmoDataComponent copy = new AmmoDataComponent();
        copy.ammo = ammo;
        copy.maxAmmo = maxAmmo;
        copy.initialized = initialized;
        copy.selectedAmmoItemId = selectedAmmoItemId;
        copy.loadedAmmoItemId = loadedAmmoItemId;
        copy.loadedAmmoIcon = loadedAmmoIcon;
        copy.dirty = dirty;
        return copy;
    }
}
