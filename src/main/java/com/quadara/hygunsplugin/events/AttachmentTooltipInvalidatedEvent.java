/*
 * Names one item position whose attachment tooltip needs rebuilding. The position is either a
 * plain slot in a container, or a slot embedded inside the item held at a container slot. Two
 * pairs of static factories are the only way to build it, and they keep the embedded flag and
 * embedded slot consistent. Unlike the record events, it is mutable: a listener can mark it
 * changed, and that flag is the only state that varies after construction.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A class rather than a record so that the changed flag can be written while every other field
 * stays final.
 */
public final class AttachmentTooltipInvalidatedEvent implements Event {
    /**
     * Records which path raised the refresh. The factories require a non-null value.
     */
    public enum Reason {
        INVENTORY_TOOLTIP_REFRESH,
        RUNTIME_INVENTORY_SYNC
    }

    private final Ref<EntityStore> playerEntityRef;
    private final ItemContainer parentContainer;
    /**
     * Index within parentContainer. For embedded targets it locates the item that holds the
     * embedded slot.
     */
    private final short parentSlot;
    private final boolean embedded;
    /**
     * Meaningful only when embedded is true. Plain-slot events store -1 here.
     */
    private final short embeddedSlot;
    /**
     * Set to true by the shorter factory overloads unless a caller passes it explicitly.
     */
    private final boolean preserveSignatureStats;
    private final Reason reason;
    /**
     * Starts false and changes only through setChanged.
     */
    private boolean changed;

    /**
     * Private, so callers must go through slot or embedded, which set the embedded flag to match
     * the target kind.
     */
    private AttachmentTooltipInvalidatedEvent(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull ItemContainer parentContainer,
            short parentSlot,
            boolean embedded,
            short embeddedSlot,
            boolean preserveSignatureStats,
            @Nonnull Reason reason
    ) {
        this.playerEntityRef = playerEntityRef;
        this.parentContainer = parentContainer;
        this.parentSlot = parentSlot;
        this.embedded = embedded;
        this.embeddedSlot = embeddedSlot;
        this.preserveSignatureStats = preserveSignatureStats;
        this.reason = reason;
    }

    @Nonnull
    public static AttachmentTooltipInvalidatedEvent slot(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull ItemContainer container,
            short slot,
            @Nonnull Reason reason
    ) {
        // Delegates with preserveSignatureStats set to true.
        return slot(playerEntityRef, container, slot, true, reason);
    }

    @Nonnull
    public static AttachmentTooltipInvalidatedEvent slot(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull ItemContainer container,
            short slot,
            boolean preserveSignatureStats,
            @Nonnull Reason reason
    ) {
        // Uses embedded false with -1 as the embedded slot, so consumers should test embedded
        // before reading embeddedSlot.
        return new AttachmentTooltipInvalidatedEvent(
                playerEntityRef,
                container,
                slot,
                false,
                (short) -1,
                preserveSignatureStats,
                reason
        );
    }

    @Nonnull
    public static AttachmentTooltipInvalidatedEvent embedded(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull ItemContainer parentContainer,
            short parentSlot,
            short embeddedSlot,
            @Nonnull Reason reason
    ) {
        // Delegates with preserveSignatureStats set to true.
        return embedded(playerEntityRef, parentContainer, parentSlot, embeddedSlot, true, reason);
    }

    @Nonnull
    public static AttachmentTooltipInvalidatedEvent embedded(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull ItemContainer parentContainer,
            short parentSlot,
            short embeddedSlot,
            boolean preserveSignatureStats,
            @Nonnull Reason reason
    ) {
        // Uses embedded true. For example, parentSlot 3 with embeddedSlot 1 targets embedded index
        // 1 inside the item at container slot 3.
        return new AttachmentTooltipInvalidatedEvent(
                playerEntityRef,
                parentContainer,
                parentSlot,
                true,
                embeddedSlot,
                preserveSignatureStats,
                reason
        );
    }

    @Nonnull
    public Ref<EntityStore> playerEntityRef() {
        return playerEntityRef;
    }

    @Nonnull
    public ItemContainer parentContainer() {
        return parentContainer;
    }

    public short parentSlot() {
        return parentSlot;
    }

    /**
     * Consumers should check this before trusting embeddedSlot, which holds -1 whenever this is
     * false.
     */
    public boolean embedded() {
        return embedded;
    }

    public short embeddedSlot() {
        return embeddedSlot;
    }

    public boolean preserveSignatureStats() {
        return preserveSignatureStats;
    }

    @Nonnull
    public Reason reason() {
        return reason;
    }

    /**
     * Reports whatever a listener last set; it stays false if no listener calls setChanged.
     */
    public boolean changed() {
        return changed;
    }

    /**
     * Accepts either value with no guard, so a later listener can clear a flag an earlier one set.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

}
