/*
 * Signals that weapon modifiers derived from the attachment container may be stale. It passes
 * along the container, its slot definitions and which kind of container activity raised it.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Outbound event fired when attachment-derived weapon modifiers may have changed.
 */
public record AttachmentModifiersInvalidatedEvent(
        @Nonnull PlayerRef playerRef,
        @Nonnull ItemStackItemContainer attachmentContainer,
        @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots,
        @Nonnull Reason reason
) implements Event {
    /**
     * Unmodifiable copy of the slot list, so all listeners share one fixed snapshot.
     */
    public AttachmentModifiersInvalidatedEvent {
        slots = List.copyOf(slots);
    }

    /**
     * Separates opening the container from changing its contents; both cases carry the same
     * payload.
     */
    public enum Reason {
        ATTACHMENT_CONTAINER_OPENED,
        ATTACHMENT_CONTAINER_CHANGED
    }
}
