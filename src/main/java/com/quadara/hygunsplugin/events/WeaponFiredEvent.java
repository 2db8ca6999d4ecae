/*
 * Carries the outcome of one weapon shot to listeners. It holds the interaction context and
 * command buffer, the shooter, the weapon's runtime ref, its stack before and after the shot, the
 * effective settings and ammo data, the spawned projectiles and a camera shake strength. Unlike
 * the record events, weaponAfter can be replaced through setWeaponAfter, while every other field
 * is final and set once in the constructor.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WeaponFiredEvent implements Event {
    private final InteractionContext interactionContext;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> playerEntityRef;
    private final PlayerRef playerRef;
    private final RuntimeItemRef weaponRuntimeRef;
    private final ItemStack weaponBefore;
    /**
     * The only non-final field. weaponAfter() returns the value from the most recent
     * setWeaponAfter call, while weaponBefore keeps the stack given at construction.
     */
    private ItemStack weaponAfter;
    private final GunSettings effectiveSettings;
    private final AmmoDataComponent ammoData;
    /**
     * Held as an unmodifiable list, so listeners cannot add or remove projectile refs.
     */
    private final List<Ref<EntityStore>> spawnedProjectiles;
    /**
     * Stored as given with no range check, so zero or negative values pass through unchanged.
     */
    private final float cameraShakeIntensity;

    public WeaponFiredEvent(
            @Nonnull InteractionContext interactionContext,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nullable PlayerRef playerRef,
            @Nonnull RuntimeItemRef weaponRuntimeRef,
            @Nonnull ItemStack weaponBefore,
            @Nonnull ItemStack weaponAfter,
            @Nullable GunSettings effectiveSettings,
            @Nonnull AmmoDataComponent ammoData,
            @Nonnull List<Ref<EntityStore>> spawnedProjectiles,
            float cameraShakeIntensity) {
        this.interactionContext = interactionContext;
        this.commandBuffer = commandBuffer;
        this.playerEntityRef = playerEntityRef;
        this.playerRef = playerRef;
        this.weaponRuntimeRef = weaponRuntimeRef;
        this.weaponBefore = weaponBefore;
        this.weaponAfter = weaponAfter;
        this.effectiveSettings = effectiveSettings;
        this.ammoData = ammoData;
        // List.copyOf rejects a null list or null elements with NullPointerException. Its result
        // is unmodifiable and is not affected by later changes to the caller's list.
        this.spawnedProjectiles = List.copyOf(spawnedProjectiles);
        this.cameraShakeIntensity = cameraShakeIntensity;
    }

    @Nonnull
    public InteractionContext interactionContext() {
        return interactionContext;
    }

    @Nonnull
    public CommandBuffer<EntityStore> commandBuffer() {
        return commandBuffer;
    }

    @Nonnull
    public Ref<EntityStore> playerEntityRef() {
        return playerEntityRef;
    }

    /**
     * May be null, unlike the entity ref, so listeners must check it before use.
     */
    @Nullable
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Nonnull
    public RuntimeItemRef weaponRuntimeRef() {
        return weaponRuntimeRef;
    }

    @Nonnull
    public ItemStack weaponBefore() {
        return weaponBefore;
    }

    @Nonnull
    public ItemStack weaponAfter() {
        return weaponAfter;
    }

    /**
     * Stores the given reference as is, so weaponAfter() returns that same object until the next
     * call.
     */
    public void setWeaponAfter(@Nonnull ItemStack weaponAfter) {
        this.weaponAfter = weaponAfter;
    }

    @Nullable
    public GunSettings effectiveSettings() {
        return effectiveSettings;
    }

    @Nonnull
    public AmmoDataComponent ammoData() {
        return ammoData;
    }

    @Nonnull
    public List<Ref<EntityStore>> spawnedProjectiles() {
        // Returns the unmodifiable list built in the constructor; calling add or remove on it
        // throws UnsupportedOperationException.
        return spawnedProjectiles;
    }

    public float cameraShakeIntensity() {
        return cameraShakeIntensity;
    }
}
