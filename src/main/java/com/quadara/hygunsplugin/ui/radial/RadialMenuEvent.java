package com.quadara.hygunsplugin.ui.radial;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Typed bridge for custom-page radial selector events.
 *
 * <p>The UI binding layer writes two string fields, {@code Action} and {@code Index}.
 * This class normalizes those raw values so the rest of the menu code can work with
 * a stable action name and segment number.
 */
public final class RadialMenuEvent {
    /**
     * Index travels as a string in both directions. Unparsable input decodes to -1.
     */
    public static final BuilderCodec<RadialMenuEvent> CODEC = BuilderCodec.builder(RadialMenuEvent.class, RadialMenuEvent::new)
        .append(new KeyedCodec<>("Action", Codec.STRING), (event, value) -> event.action = value, RadialMenuEvent::action).add()
        .append(new KeyedCodec<>("Index", Codec.STRING), (event, value) -> event.index = parseIndex(value), RadialMenuEvent::indexValue).add()
        .build();

    private String action = "";
    private int index = -1;

    /** Action reported by the UI event binding. */
    public String action() {
        // A null action from decoding reads as "", which matches no action constant.
        return action == null ? "" : action;
    }

    /** Optional zero-based segment index encoded in the event payload. */
    public int index() {
        return index;
    }

    /** Returns the index in the string form used by the event payload. */
    public String indexValue() {
        return String.valueOf(index);
    }

    /**
     * Blank or non-numeric values become -1, which the menu treats as no segment.
     */
    private static int parseIndex(String value) {
        if (value == null || value.isBlank()) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
