/*
 * Describes a weapon stack whose tooltip needs rebuilding, carrying the stack before and after the
 * change, the player, an optional ammo component and a Reason. It can be built two ways: the
 * public constructor is for interaction-driven changes and carries an interaction context and
 * command buffer, while slot() is for a stack sitting in a container slot and carries that
 * container and slot instead. Handlers can swap the resulting stack with setWeaponAfter and record
 * that with setChanged, and whoever reads the event afterwards gets the updated values.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WeaponTooltipInvalidatedEvent implements Event {

    /**
     * The cause supplied by the publisher; nothing in this class branches on it.
     */
    public enum Reason {
        ATTACHMENT_BROKEN,
        ATTACHMENT_CONTAINER_CLOSED,
        ATTACHMENT_VISUAL_STATE,
        AMMO_SELECTED,
        INVENTORY_TOOLTIP_REFRESH,
        RUNTIME_INVENTORY_SYNC
    }

    private final InteractionContext interactionContext;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> playerEntityRef;
    private final PlayerRef playerRef;
    private final ItemContainer container;
    /**
     * Always -1 on the interaction path, where container is also null, so a non-negative slot
     * implies a container-slot event.
     */
    private final short slot;
    private final ItemStack weaponBefore;
    /**
     * Not final, so a handler can replace the stack read back through weaponAfter().
     */
    private ItemStack weaponAfter;
    private final AmmoDataComponent ammoData;
    /**
     * Forced to true by the public constructor; only slot() lets the caller choose.
     */
    private final boolean preserveSignatureStats;
    private final Reason reason;
    /**
     * Starts false and changes only through setChanged.
     */
    private boolean changed;

    public WeaponTooltipInvalidatedEvent(
            @Nonnull InteractionContext interactionContext,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nullable PlayerRef playerRef,
            @Nonnull ItemStack weaponBefore,
            @Nonnull ItemStack weaponAfter,
            @Nullable AmmoDataComponent ammoData,
            @Nonnull Reason reason) {
        this.interactionContext = interactionContext;
        this.commandBuffer = commandBuffer;
        this.playerEntityRef = playerEntityRef;
        this.playerRef = playerRef;
        // The interaction path addresses the weapon through the interaction context, not a
        // container slot.
        this.container = null;
        this.slot = -1;
        this.weaponBefore = weaponBefore;
        this.weaponAfter = weaponAfter;
        this.ammoData = ammoData;
        // The interaction path always asks for signature stats to be preserved.
        this.preserveSignatureStats = true;
        this.reason = reason;
    }

    /**
     * Private, so slot() is the only way to build a container-slot event.
     */
    private WeaponTooltipInvalidatedEvent(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nullable PlayerRef playerRef,
            @Nonnull ItemContainer container,
            short slot,
            @Nonnull ItemStack weaponBefore,
            @Nonnull ItemStack weaponAfter,
            @Nullable AmmoDataComponent ammoData,
            boolean preserveSignatureStats,
            @Nonnull Reason reason) {
        // The slot path has no interaction, so both accessors below return null for it.
        this.interactionContext = null;
        this.commandBuffer = null;
        this.playerEntityRef = playerEntityRef;
        this.playerRef = playerRef;
        this.container = container;
        this.slot = slot;
        this.weaponBefore = weaponBefore;
        this.weaponAfter = weaponAfter;
        this.ammoData = ammoData;
        this.preserveSignatureStats = preserveSignatureStats;
        this.reason = reason;
    }

    /**
     * Builds an event for a stack in a specific container slot; interactionContext() and
     * commandBuffer() will be null on the result.
     */
    @Nonnull
    public static WeaponTooltipInvalidatedEvent slot(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nullable PlayerRef playerRef,
            @Nonnull ItemContainer container,
            short slot,
            @Nonnull ItemStack weaponBefore,
            @Nonnull ItemStack weaponAfter,
            @Nullable AmmoDataComponent ammoData,
            boolean preserveSignatureStats,
            @Nonnull Reason reason) {
        return new WeaponTooltipInvalidatedEvent(
                playerEntityRef,
                playerRef,
                container,
                slot,
                weaponBefore,
                weaponAfter,
                ammoData,
                preserveSignatureStats,
                reason);
    }

    /**
     * Null for events built through slot(), so callers must check before use.
     */
    @Nullable
    public InteractionContext interactionContext() {
        return interactionContext;
    }

    /**
     * Null for slot-built events, just like interactionContext().
     */
    @Nullable
    public CommandBuffer<EntityStore> commandBuffer() {
        return commandBuffer;
    }

    @Nonnull
    public Ref<EntityStore> playerEntityRef() {
        return playerEntityRef;
    }

    @Nullable
    public PlayerRef playerRef() {
        return playerRef;
    }

    /**
     * Null for events built through the public constructor, which also leave slot() at -1.
     */
    @Nullable
    public ItemContainer container() {
        return container;
    }

    public short slot() {
        return slot;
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
     * Replaces only the resulting stack; weaponBefore keeps the original for comparison.
     */
    public void setWeaponAfter(@Nonnull ItemStack weaponAfter) {
        this.weaponAfter = weaponAfter;
    }

    @Nullable
    public AmmoDataComponent ammoData() {
        return ammoData;
    }

    public boolean preserveSignatureStats() {
        return preserveSignatureStats;
    }

    @Nonnull
    public Reason reason() {
        return reason;
    }

    public boolean changed() {
        return changed;
    }

    /**
     * Set by whichever code modifies the weapon so the publisher can tell whether anything
     * changed.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
