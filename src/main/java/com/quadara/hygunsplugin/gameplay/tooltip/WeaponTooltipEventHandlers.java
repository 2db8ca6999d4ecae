/*
 * Handles weapon and attachment tooltip-invalidation events in the MUTATION phase of an EventBus:
 * it rebuilds the tooltip and writes the rebuilt stack back. `register` subscribes two handlers.
 * The weapon handler asks `WeaponTooltipUpdater` for a new stack, then either syncs the held item
 * through the interaction context or replaces the container slot. The attachment handler sends
 * loose attachments, and attachments embedded in a parent item's inventory, through
 * `AttachmentTooltipUpdater`. Success is reported by setting the event's changed flag and, for
 * weapons, `weaponAfter`.
 */
package com.quadara.hygunsplugin.gameplay.tooltip;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.support.hytale.HeldItemSync;
import com.dalvania.core.support.hytale.ItemStackMutationService;
import com.dalvania.core.support.hytale.ItemStackUtils;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.events.AttachmentTooltipInvalidatedEvent;
import com.quadara.hygunsplugin.events.WeaponTooltipInvalidatedEvent;

import javax.annotation.Nonnull;

/**
 * Reacts to tooltip-invalidation events and writes the tooltip changes.
 */
public final class WeaponTooltipEventHandlers {
    /**
     * Reason labels reach `ItemStackMutationService` only when the event asks to preserve
     * signature stats. The weapon path passes its label as a literal instead.
     */
    private static final String REASON_ATTACHMENT_TOOLTIP_REFRESH = "HyGuns.AttachmentTooltipRefresh";
    private static final String REASON_EMBEDDED_ATTACHMENT_TOOLTIP_REFRESH = "HyGuns.EmbeddedAttachmentTooltipRefresh";

    private WeaponTooltipEventHandlers() {
    }

    /** Subscribes the tooltip refresh handlers to {@code bus}. */
    public static void register(@Nonnull EventBus bus) {
        bus.subscribe(
                WeaponTooltipInvalidatedEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "WeaponTooltipEventHandlers.refreshHeldWeaponTooltip",
                WeaponTooltipEventHandlers::refreshHeldWeaponTooltip);
        bus.subscribe(
                AttachmentTooltipInvalidatedEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "WeaponTooltipEventHandlers.refreshAttachmentTooltip",
                WeaponTooltipEventHandlers::refreshAttachmentTooltip);
    }

    /**
     * An interaction context replaces the event's container and slot with the held ones, so the
     * refresh follows the item in hand. A null container, or a slot outside 0 to capacity-1 (for
     * example slot 9 of a 9-slot hotbar), ends the handler without change.
     */
    private static void refreshHeldWeaponTooltip(@Nonnull WeaponTooltipInvalidatedEvent event) {
        ItemContainer container = event.container();
        short slot = event.slot();
        if (event.interactionContext() != null) {
            container = event.interactionContext().getHeldItemContainer();
            slot = event.interactionContext().getHeldItemSlot();
        }
        if (container == null || slot < 0 || slot >= container.getCapacity()) {
            return;
        }
        // The rebuild starts from `weaponAfter`, so changes made by earlier handlers on the same
        // event are kept.
        ItemStack previous = event.weaponAfter();
        ItemStack withTooltip = WeaponTooltipUpdater.update(
                event.playerEntityRef(),
                previous,
                container,
                slot,
                event.ammoData());
        // The reference check is a cheap shortcut. `equals` then treats a new object with
        // identical content as no change.
        if (withTooltip != previous && !withTooltip.equals(previous)) {
            if (event.interactionContext() != null) {
                // The held path treats `weaponAfter` as the current stack. The slot path passes
                // `weaponBefore` as the expected old stack, and if that replace fails the event is
                // left untouched.
                HeldItemSync.updateHeldItem(event.interactionContext(), event.playerEntityRef(), previous, withTooltip);
            } else if (!replaceSlot(event, container, slot, event.weaponBefore(), withTooltip, "HyGuns.WeaponTooltipRefresh")) {
                return;
            }
            event.setWeaponAfter(withTooltip);
            event.setChanged(true);
            return;
        }
        // Even when the tooltip is unchanged, a `weaponAfter` altered by earlier handlers is
        // written to the slot here, so those changes still land. This happens only without an
        // interaction context.
        if (event.interactionContext() == null
                && event.weaponAfter() != event.weaponBefore()
                && !event.weaponAfter().equals(event.weaponBefore())
                && replaceSlot(event, container, slot, event.weaponBefore(), event.weaponAfter(), "HyGuns.WeaponTooltipRefresh")) {
            event.setChanged(true);
        }
    }

    /**
     * Returns whichever replace service's result applies; true means the slot was written.
     * Signature-preserving events go through `ItemStackMutationService` with a reason label, all
     * others through a changed-only replace.
     */
    private static boolean replaceSlot(
            @Nonnull WeaponTooltipInvalidatedEvent event,
            @Nonnull ItemContainer container,
            short slot,
            ItemStack previous,
            ItemStack updated,
            @Nonnull String reason) {
        if (event.preserveSignatureStats()) {
            return ItemStackMutationService.replaceSlotMetadataChange(
                    event.playerEntityRef(),
                    container,
                    slot,
                    previous,
                    updated,
                    reason);
        }
        return ItemStackUtils.replaceSlotIfChanged(container, slot, previous, updated);
    }

    /**
     * A non-embedded event reads the stack currently in the parent slot and refreshes it only if
     * it is an attachment. An empty slot or any other item is ignored.
     */
    private static void refreshAttachmentTooltip(@Nonnull AttachmentTooltipInvalidatedEvent event) {
        if (event.embedded()) {
            refreshEmbeddedAttachmentTooltip(event);
            return;
        }
        ItemContainer container = event.parentContainer();
        short slot = event.parentSlot();
        if (slot < 0 || slot >= container.getCapacity()) {
            return;
        }
        ItemStack previous = container.getItemStack(slot);
        if (!isAttachment(previous)) {
            return;
        }
        ItemStack updated = AttachmentTooltipUpdater.update(event.playerEntityRef(), previous);
        if (replaceSlot(event, container, slot, previous, updated, REASON_ATTACHMENT_TOOLTIP_REFRESH)) {
            event.setChanged(true);
        }
    }

    /**
     * The parent slot must hold a non-empty stack that exposes an item container, and
     * `embeddedSlot` must fall inside that container. The attachment is rebuilt, then the whole
     * parent stack is rebuilt around it and replaced in the parent slot.
     */
    private static void refreshEmbeddedAttachmentTooltip(@Nonnull AttachmentTooltipInvalidatedEvent event) {
        ItemContainer parentContainer = event.parentContainer();
        short parentSlot = event.parentSlot();
        if (parentSlot < 0 || parentSlot >= parentContainer.getCapacity()) {
            return;
        }
        ItemStack parentStack = parentContainer.getItemStack(parentSlot);
        if (ItemStack.isEmpty(parentStack)) {
            return;
        }

        ItemStackItemContainer attachmentContainer = attachmentContainer(parentContainer, parentSlot);
        if (attachmentContainer == null) {
            return;
        }
        short embeddedSlot = event.embeddedSlot();
        short capacity = attachmentContainer.getCapacity();
        if (embeddedSlot < 0 || embeddedSlot >= capacity) {
            return;
        }
        ItemStack previous = attachmentContainer.getItemStack(embeddedSlot);
        if (!isAttachment(previous)) {
            return;
        }
        ItemStack updated = AttachmentTooltipUpdater.update(event.playerEntityRef(), previous);
        // Stopping here when the attachment is unchanged avoids rebuilding and replacing the
        // parent stack for nothing.
        if (updated == previous || updated.equals(previous)) {
            return;
        }

        ItemStack updatedParent = withEmbeddedAttachment(parentStack, attachmentContainer, capacity, embeddedSlot, updated);
        if (replaceSlot(event, parentContainer, parentSlot, parentStack, updatedParent, REASON_EMBEDDED_ATTACHMENT_TOOLTIP_REFRESH)) {
            event.setChanged(true);
        }
    }

    /**
     * Mirrors the weapon overload for attachment events, choosing the signature-preserving service
     * from this event's flag.
     */
    private static boolean replaceSlot(
            @Nonnull AttachmentTooltipInvalidatedEvent event,
            @Nonnull ItemContainer container,
            short slot,
            ItemStack previous,
            ItemStack updated,
            @Nonnull String reason) {
        if (event.preserveSignatureStats()) {
            return ItemStackMutationService.replaceSlotMetadataChange(
                    event.playerEntityRef(),
                    container,
                    slot,
                    previous,
                    updated,
                    reason);
        }
        return ItemStackUtils.replaceSlotIfChanged(container, slot, previous, updated);
    }

    /**
     * Copies every embedded slot into a fresh array, swapping in the updated attachment. For
     * example, capacity 4 and slot 2 gives [a0, a1, updated, a3]. If `withEmbeddedInventory`
     * returns null, the original parent stack is passed on unchanged.
     */
    @Nonnull
    private static ItemStack withEmbeddedAttachment(
            @Nonnull ItemStack parentStack,
            @Nonnull ItemStackItemContainer attachmentContainer,
            short capacity,
            short attachmentSlot,
            @Nonnull ItemStack updatedAttachment) {
        ItemStack[] items = new ItemStack[capacity];
        for (short slot = 0; slot < capacity; slot++) {
            items[slot] = slot == attachmentSlot ? updatedAttachment : attachmentContainer.getItemStack(slot);
        }
        ItemStack updatedParent = ItemStackUtils.withEmbeddedInventory(parentStack, capacity, items);
        return updatedParent != null ? updatedParent : parentStack;
    }

    /**
     * Any exception from looking up the embedded container is treated the same as having no
     * container.
     */
    private static ItemStackItemContainer attachmentContainer(@Nonnull ItemContainer parentContainer, short parentSlot) {
        try {
            return ItemStackItemContainer.getContainer(parentContainer, parentSlot);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Empty stacks are never attachments; otherwise the item id is checked against
     * `AttachmentRegistry`.
     */
    private static boolean isAttachment(ItemStack stack) {
        return !ItemStack.isEmpty(stack) && AttachmentRegistry.isAttachment(stack.getItemId());
    }
}
