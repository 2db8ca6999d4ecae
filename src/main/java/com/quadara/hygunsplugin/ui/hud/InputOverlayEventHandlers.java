/*
 * Listens for input-overlay invalidation events and forwards interaction failures to the WCHud
 * API.
 */
package com.quadara.hygunsplugin.ui.hud;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.wchud.api.WCHudApi;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.events.InputOverlayInvalidatedEvent;

import javax.annotation.Nonnull;

public final class InputOverlayEventHandlers {

    private InputOverlayEventHandlers() {
    }

    public static void register(@Nonnull EventBus eventBus) {
        eventBus.subscribe(
                InputOverlayInvalidatedEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "InputOverlayEventHandlers.refreshInputOverlay",
                InputOverlayEventHandlers::refreshInputOverlay
        );
    }

    private static void refreshInputOverlay(@Nonnull InputOverlayInvalidatedEvent event) {
        WCHudApi api = HygunsPluginMain.getWCHudApi();
        // When the API is unavailable, the event is ignored.
        if (api == null) return;

        // Only the INTERACTION_FAILED reason is acted on; any other reason has no effect.
        if (event.reason() == InputOverlayInvalidatedEvent.Reason.INTERACTION_FAILED) {
            api.markFailed(event.interactionContext());
        }
    }
}
