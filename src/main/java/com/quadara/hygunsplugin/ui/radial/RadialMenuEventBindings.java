/*
 * Registers the UI bindings that feed the radial menu: mouse enter, mouse exit and activate on
 * each segment icon, plus activate on the previous and next buttons. Each binding sends an Action
 * and an Index, which RadialMenuEvent decodes and RadialMenu.handleDataEvent dispatches on these
 * action constants.
 */
package com.quadara.hygunsplugin.ui.radial;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * Shared event wiring for the radial UI.
 */
public final class RadialMenuEventBindings {
    /**
     * handleDataEvent matches these with equals; any other action only triggers an empty update.
     */
    public static final String ACTION_HOVER = "hover";
    public static final String ACTION_EXIT = "exit";
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_PREVIOUS = "previous";
    public static final String ACTION_NEXT = "next";

    /**
     * These must match RadialMenu's selectors and the appended layout.
     */
    private static final String ICON_SELECTOR_FORMAT = "#Segment%dIcon";
    private static final String PREVIOUS_SELECTOR = "#Previous";
    private static final String NEXT_SELECTOR = "#Next";
    // radial menu builds hover, exit, and click handlers dynamically (per segment)
    // to know which index is being interacted with

    private RadialMenuEventBindings() {}

    public static void bind(UIEventBuilder eventBuilder, int segments) {
        bindIconEvents(eventBuilder, segments);
        // Page buttons send index -1 because the pagination handlers ignore the segment.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, PREVIOUS_SELECTOR, eventData(ACTION_PREVIOUS, -1), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, NEXT_SELECTOR, eventData(ACTION_NEXT, -1), false);
    }

    private static void bindIconEvents(UIEventBuilder eventBuilder, int segments) {
        for (int i = 0; i < segments; i++) {
            String selector = ICON_SELECTOR_FORMAT.formatted(i);
            eventBuilder.addEventBinding(CustomUIEventBindingType.MouseEntered, selector, eventData(ACTION_HOVER, i), false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.MouseExited, selector, eventData(ACTION_EXIT, i), false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector, eventData(ACTION_CLICK, i), false);
        }
    }

    /**
     * Index travels as a string; RadialMenuEvent parses it back, falling back to -1.
     */
    private static EventData eventData(String action, int index) {
        return new EventData()
            .append("Action", action)
            .append("Index", String.valueOf(index));
    }
}
