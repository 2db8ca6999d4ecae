/*
 * Records one durability change on an attachment fitted to a weapon. It pairs the weapon and
 * attachment stacks from before and after the change with the slot, definition and interaction
 * context. The two helpers read durability straight from the stacks. For example, 40.0 before and
 * 35.0 after shows a loss of 5.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event fired when a weapon attachment's durability changes.
 */
public record AttachmentDurabilityChangedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nonnull ItemStack weaponBefore,
        @Nonnull ItemStack weaponAfter,
        short slot,
        @Nonnull AttachmentDefinition attachment,
        @Nonnull ItemStack attachmentBefore,
        @Nonnull ItemStack attachmentAfter
) implements Event {
    /**
     * Reads the stored before stack rather than the definition, so the value is the durability at
     * the time that snapshot was taken.
     */
    public double previousDurability() {
        return attachmentBefore.getDurability();
    }

    /**
     * Reads the after stack. AttachmentBrokenEvent.from copies this whole record when a breakage
     * is reported.
     */
    public double currentDurability() {
        return attachmentAfter.getDurability();
    }
}
