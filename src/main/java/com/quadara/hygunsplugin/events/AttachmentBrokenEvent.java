/*
 * Immutable record describing an attachment that has broken. It carries the interaction context,
 * the command buffer, the player references, the weapon stack before and after, the attachment
 * slot and definition, and the attachment stack before and after. Its factory copies a
 * durability-change event field for field, so a breakage can be republished with the same data as
 * the durability change it came from. The record itself never checks that durability actually
 * reached a broken value; that decision belongs to whoever calls from.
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
 * Event fired when an attachment breaks.
 */
public record AttachmentBrokenEvent(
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
     * Arguments follow the durability event's components one to one. Reordering either record
     * without updating this call would silently swap same-typed values, such as the two ItemStack
     * pairs.
     */
    public static AttachmentBrokenEvent from(@Nonnull AttachmentDurabilityChangedEvent event) {
        return new AttachmentBrokenEvent(
                event.interactionContext(),
                event.commandBuffer(),
                event.playerEntityRef(),
                event.playerRef(),
                event.weaponBefore(),
                event.weaponAfter(),
                event.slot(),
                event.attachment(),
                event.attachmentBefore(),
                event.attachmentAfter()
        );
    }
}
