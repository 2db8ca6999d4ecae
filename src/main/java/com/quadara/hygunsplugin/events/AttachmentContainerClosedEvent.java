package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Outbound event fired after the attachment container is closed.
 */
public record AttachmentContainerClosedEvent(
        @Nonnull PlayerRef playerRef
) implements Event {
}
