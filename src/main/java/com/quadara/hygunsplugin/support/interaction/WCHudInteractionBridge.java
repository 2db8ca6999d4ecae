/*
 * Reports a failed interaction by publishing an input-overlay invalidation event with the
 * INTERACTION_FAILED reason on the global event bus, and can also fail the interaction's own
 * state.
 */
package com.quadara.hygunsplugin.support.interaction;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.quadara.hygunsplugin.events.InputOverlayInvalidatedEvent;

import javax.annotation.Nonnull;

public final class WCHudInteractionBridge {

    private WCHudInteractionBridge() {
    }

    /**
     * Only notifies listeners and leaves the interaction state unchanged, unlike fail.
     */
    public static void markFailed(@Nonnull InteractionContext context) {
        EventBus.global().publish(new InputOverlayInvalidatedEvent(
                context,
                InputOverlayInvalidatedEvent.Reason.INTERACTION_FAILED
        ));
    }

    public static void fail(@Nonnull InteractionContext context) {
        // The overlay event is published before the interaction state is failed.
        markFailed(context);
        InteractionStateSupport.fail(context);
    }
}
