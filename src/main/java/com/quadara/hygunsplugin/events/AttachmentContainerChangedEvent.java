/*
 * Groups a list of attachment lifecycle changes with the container and slot definitions they apply
 * to, so listeners receive them as one batch. Installs, removals and moves can share the list
 * because all of them implement AttachmentLifecycleEvent.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentDurability;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Outbound event fired after the attachment container changes.
 */
public record AttachmentContainerChangedEvent(
        @Nonnull PlayerRef playerRef,
        @Nonnull ItemStackItemContainer attachmentContainer,
        @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots,
        @Nonnull List<AttachmentLifecycleEvent> changes
) implements Event {
    /**
     * Both lists become unmodifiable copies, so one listener cannot alter what another sees.
     * List.copyOf throws NullPointerException on a null list or a null element.
     */
    public AttachmentContainerChangedEvent {
        slots = List.copyOf(slots);
        changes = List.copyOf(changes);
    }

    // True if any change involves an attachment that is not broken.
    public boolean affectsWeaponSettings() {
        // An empty change list yields false. The first change whose stack is not broken returns
        // true, so a batch that only removes broken attachments reports false.
        for (AttachmentLifecycleEvent change : changes) {
            if (!AttachmentDurability.isBroken(change.attachmentStack())) {
                return true;
            }
        }
        return false;
    }
}
