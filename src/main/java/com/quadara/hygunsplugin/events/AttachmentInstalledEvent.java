/*
 * Lifecycle record for an attachment placed into an attachment slot. Its record components satisfy
 * the AttachmentLifecycleEvent accessors. The definition is nullable, so an install can be
 * reported without one.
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
 * Outbound event fired when an attachment is installed on a weapon.
 */
public record AttachmentInstalledEvent(
        @Nonnull PlayerRef playerRef,
        @Nonnull ItemStackItemContainer attachmentContainer,
        @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots,
        short attachmentSlot,
        @Nonnull ItemStack attachmentStack,
        @Nullable AttachmentDefinition attachment
) implements AttachmentLifecycleEvent {
    /**
     * Stores the slot definitions as an unmodifiable copy. A null list or a null element throws
     * NullPointerException.
     */
    public AttachmentInstalledEvent {
        slots = List.copyOf(slots);
    }
}
