/*
 * Publishes snapshots of the attachment and attachment-type maps, keyed by string id, after they
 * are loaded or reloaded.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.attachments.AttachmentTypeDefinition;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Event fired when the attachment and attachment type maps are loaded or reloaded.
 */
public record AttachmentRegistryRefreshedEvent(
        @Nonnull Map<String, AttachmentDefinition> attachments,
        @Nonnull Map<String, AttachmentTypeDefinition> attachmentTypes,
        @Nonnull Reason reason
) implements Event {
    /**
     * Lets listeners tell the first population of the maps from later refreshes.
     */
    public enum Reason {
        INITIAL_LOAD,
        ASSET_RELOAD
    }

    /**
     * Map.copyOf makes immutable snapshots, so later registry edits do not leak into an event
     * already built. Null keys or values throw.
     */
    public AttachmentRegistryRefreshedEvent {
        attachments = Map.copyOf(attachments);
        attachmentTypes = Map.copyOf(attachmentTypes);
    }
}
