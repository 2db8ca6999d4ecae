/*
 * Common contract for the installed, removed and moved attachment records. It lets
 * AttachmentContainerChangedEvent hold a mixed list of changes and inspect each stack without
 * knowing the concrete type.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared outbound data for attachment install/remove/move events.
 */
public interface AttachmentLifecycleEvent extends Event {
    @Nonnull
    PlayerRef playerRef();

    @Nonnull
    ItemStackItemContainer attachmentContainer();

    @Nonnull
    List<AttachmentContainerAccess.SlotDefinition> slots();

    /**
     * Index inside the attachment container. For a move it is the destination;
     * AttachmentMovedEvent exposes the source separately.
     */
    short attachmentSlot();

    @Nonnull
    ItemStack attachmentStack();

    /**
     * Null is allowed, so consumers must handle changes reported without a definition.
     */
    @Nullable
    AttachmentDefinition attachment();
}
