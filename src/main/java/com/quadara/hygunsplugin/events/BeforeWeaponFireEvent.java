/*
 * Gives listeners a chance to veto a shot before it runs. The event exposes the firing context:
 * the interaction and command buffer, the player entity and optional player objects, the weapon
 * stack and its runtime item ref, the base and effective gun settings, and the ammo data
 * component. Every reference is final and assigned once in the constructor. Cancellation,
 * inherited from CancellableEvent, is the only state listeners can change.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.CancellableEvent;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cancellable event fired before a weapon shot is executed.
 */
public final class BeforeWeaponFireEvent implements CancellableEvent {
    private final InteractionContext interactionContext;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> playerEntityRef;
    /**
     * Player and PlayerRef are both nullable, so listeners must handle a shooter without either
     * object.
     */
    private final Player player;
    private final PlayerRef playerRef;
    private final ItemStack weaponStack;
    private final RuntimeItemRef weaponRuntimeRef;
    /**
     * Both settings objects may be null and are kept side by side, so listeners must null-check
     * each one before reading it.
     */
    private final GunSettings baseSettings;
    private final GunSettings effectiveSettings;
    /**
     * The constructor stores the reference as given. Any change a listener makes through it
     * reaches every holder of that same instance.
     */
    private final AmmoDataComponent ammoData;

    /**
     * Starts false. Any listener may set it true, and a later one may set it back to false, since
     * setCancelled takes either value.
     */
    private boolean cancelled;

    /**
     * Performs no null checks; the annotations only record which arguments callers may leave null.
     */
    public BeforeWeaponFireEvent(
            @Nonnull InteractionContext interactionContext,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nullable Player player,
            @Nullable PlayerRef playerRef,
            @Nonnull ItemStack weaponStack,
            @Nonnull RuntimeItemRef weaponRuntimeRef,
            @Nullable GunSettings baseSettings,
            @Nullable GunSettings effectiveSettings,
            @Nonnull AmmoDataComponent ammoData
    ) {
        this.interactionContext = interactionContext;
        this.commandBuffer = commandBuffer;
        this.playerEntityRef = playerEntityRef;
        this.player = player;
        this.playerRef = playerRef;
        this.weaponStack = weaponStack;
        this.weaponRuntimeRef = weaponRuntimeRef;
        this.baseSettings = baseSettings;
        this.effectiveSettings = effectiveSettings;
        this.ammoData = ammoData;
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

    @Nullable
    public Player player() {
        return player;
    }

    @Nullable
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Nonnull
    public ItemStack weaponStack() {
        return weaponStack;
    }

    @Nonnull
    public RuntimeItemRef weaponRuntimeRef() {
        return weaponRuntimeRef;
    }

    @Nullable
    public GunSettings baseSettings() {
        return baseSettings;
    }

    @Nullable
    public GunSettings effectiveSettings() {
        return effectiveSettings;
    }

    @Nonnull
    public AmmoDataComponent ammoData() {
        return ammoData;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Overwrites the flag with no guard, so the value after dispatch is whatever the last listener
     * to call it wrote.
     */
    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
