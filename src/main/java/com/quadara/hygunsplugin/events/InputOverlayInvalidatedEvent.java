/*
 * Pairs an interaction context with the reason it was invalidated; the enum defines one reason, a
 * failed interaction.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.server.core.entity.InteractionContext;

import javax.annotation.Nonnull;

public record InputOverlayInvalidatedEvent(
        @Nonnull InteractionContext interactionContext,
        @Nonnull Reason reason
) implements Event {
    public enum Reason {
        INTERACTION_FAILED
    }
}
