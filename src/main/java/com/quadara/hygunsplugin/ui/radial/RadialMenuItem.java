package com.quadara.hygunsplugin.ui.radial;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * One slot's content. The empty item fills unused slots and unfilled page positions.
 */
public record RadialMenuItem<T>(String id, T value, RadialMenuIcon icon, Consumer<RadialMenuClick<T>> onClick) {
    public static <T> RadialMenuItem<T> empty() {
        return new RadialMenuItem<>("", null, RadialMenuIcon.empty(), null);
    }

    /** Creates one radial item from identity, payload, and visual icon data. */
    public static <T> RadialMenuItem<T> of(String id, T value, RadialMenuIcon icon, Consumer<RadialMenuClick<T>> onClick) {
        // Null id and icon are replaced with "" and the empty icon. value and onClick may stay
        // null.
        return new RadialMenuItem<>(id == null ? "" : id, value, icon == null ? RadialMenuIcon.empty() : icon, onClick);
    }

    /** Whether this item has no identity, payload, icon, or callback. */
    public boolean isEmpty() {
        // Empty only when all four parts are absent. An item with just a callback is clickable
        // although its icon is hidden.
        return id.isBlank() && value == null && (icon == null || icon.isEmpty()) && onClick == null;
    }

    /** Invokes the item's callback, if one is set, with the given click. */
    public void click(RadialMenuClick<T> click) {
        if (onClick != null) {
            // A click without a callback does nothing, and a null click fails only when a callback
            // exists.
            onClick.accept(Objects.requireNonNull(click));
        }
    }
}
