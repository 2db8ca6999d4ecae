/*
 * Lifecycle record for an attachment taken out of an attachment slot. The slot is the one it left,
 * and the stack is the removed attachment. The definition may be null.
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
 * Outbound event fired when an attachment is removed from a weapon.
 */
public record AttachmentRemovedEvent(
        @Nonnull PlayerRef playerRef,
        @Nonnull ItemStackItemContainer attachmentContainer,
        @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots,
        short attachmentSlot,
        @Nonnull ItemStack attachmentStack,
        @Nullable AttachmentDefinition attachment
) implements AttachmentLifecycleEvent {
    /**
     * Stores the slot definitions as an unmodifiable copy, so the list cannot change after the
     * event is built.
     */
    public AttachmentRemovedEvent {
        slots = List.copyOf(slots);
    }
}
