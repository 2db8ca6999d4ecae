/*
 * Lifecycle record for an attachment shifted to another slot of the same container. It carries
 * both the destination slot, which the shared interface requires, and the slot it left. For
 * example, a move from slot 0 to slot 2 gives previousAttachmentSlot 0 and attachmentSlot 2.
 */
package com.quadara.hygunsplugin.events;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Outbound event fired when an attachment is moved to another attachment slot.
 */
public record AttachmentMovedEvent(
        @Nonnull PlayerRef playerRef,
        @Nonnull ItemStackItemContainer attachmentContainer,
        @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots,
        short attachmentSlot,
        short previousAttachmentSlot,
        @Nonnull ItemStack attachmentStack,
        @Nullable AttachmentDefinition attachment
) implements AttachmentLifecycleEvent {
    /**
     * Copies the slot definitions into an unmodifiable list; null input throws.
     */
    public AttachmentMovedEvent {
        slots = List.copyOf(slots);
    }
}
