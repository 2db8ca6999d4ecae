/*
 * Lets listeners veto a reload before it starts. The event describes the planned reload: the
 * amount, the duration in milliseconds and the ammo item id. It also carries the player, weapon,
 * runtime item ref and ammo data context that the fire event uses. It keeps only effective
 * settings, with no base settings, and those may be null. Every field except the cancelled flag is
 * final and assigned once in the constructor.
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
 * Cancellable event fired before a weapon reload starts.
 */
public final class BeforeWeaponReloadEvent implements CancellableEvent {
    private final InteractionContext interactionContext;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> playerEntityRef;
    /**
     * Nullable like playerRef, so listeners must cope with either being absent.
     */
    private final Player player;
    private final PlayerRef playerRef;
    private final ItemStack weaponStack;
    private final RuntimeItemRef weaponRuntimeRef;
    /**
     * May be null, so reload listeners must check it before reading any setting.
     */
    private final GunSettings effectiveSettings;
    /**
     * Stored as the same reference the caller passed. Changes made through it reach every holder
     * of that component instance.
     */
    private final AmmoDataComponent ammoData;
    /**
     * Stored exactly as passed with no range check, so zero or negative values reach listeners
     * unchanged.
     */
    private final int reloadAmount;
    /**
     * Held as a long in milliseconds; for example, 2500 means two and a half seconds.
     */
    private final long reloadDurationMs;
    /**
     * Item id string naming the ammo for this reload. Non-null is required by annotation only, not
     * checked here.
     */
    private final String ammoItemId;

    /**
     * Starts false; listeners set it true to stop the reload.
     */
    private boolean cancelled;

    /**
     * Assigns all twelve values without validation, so the numeric and id arguments are whatever
     * the caller computed.
     */
    public BeforeWeaponReloadEvent(
            @Nonnull InteractionContext interactionContext,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nullable Player player,
            @Nullable PlayerRef playerRef,
            @Nonnull ItemStack weaponStack,
            @Nonnull RuntimeItemRef weaponRuntimeRef,
            @Nullable GunSettings effectiveSettings,
            @Nonnull AmmoDataComponent ammoData,
            int reloadAmount,
            long reloadDurationMs,
            @Nonnull String ammoItemId
    ) {
        this.interactionContext = interactionContext;
        this.commandBuffer = commandBuffer;
        this.playerEntityRef = playerEntityRef;
        this.player = player;
        this.playerRef = playerRef;
        this.weaponStack = weaponStack;
        this.weaponRuntimeRef = weaponRuntimeRef;
        this.effectiveSettings = effectiveSettings;
        this.ammoData = ammoData;
        this.reloadAmount = reloadAmount;
        this.reloadDurationMs = reloadDurationMs;
        this.ammoItemId = ammoItemId;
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
    public GunSettings effectiveSettings() {
        return effectiveSettings;
    }

    @Nonnull
    public AmmoDataComponent ammoData() {
        return ammoData;
    }

    /**
     * Returns the constructor value untouched; listeners can read it but cannot change it, since
     * the field is final.
     */
    public int reloadAmount() {
        return reloadAmount;
    }

    /**
     * Final like the amount, so a listener can only cancel the reload, not lengthen or shorten it
     * through this event.
     */
    public long reloadDurationMs() {
        return reloadDurationMs;
    }

    @Nonnull
    public String ammoItemId() {
        return ammoItemId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Overwrites the flag with no guard, so the last listener to call it decides whether the
     * reload is cancelled.
     */
    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
