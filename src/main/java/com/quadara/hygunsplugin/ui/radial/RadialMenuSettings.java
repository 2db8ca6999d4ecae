package com.quadara.hygunsplugin.ui.radial;

/**
 * Defines which generated radial layout should be appended before the menu is synced.
 *
 * <p>When no layout is given, the path defaults to {@code RadialMenu/Menu<N>/RadialMenu.ui},
 * where {@code N} matches the requested segment count.
 *
 * @param layout relative UI document path to append
 * @param segments number of visible segments that the menu logic should sync/listen for
 */
public record RadialMenuSettings(String layout, int segments) {
    private static final String LAYOUT_FORMAT = "RadialMenu/Menu%d/RadialMenu.ui";

    public RadialMenuSettings {
        // At least one segment, which keeps the 360/segments and page divisions away from zero. 0
        // or negative becomes 1.
        segments = Math.max(1, segments);
        // A null or blank layout falls back to the generated path, for example
        // "RadialMenu/Menu6/RadialMenu.ui" for 6 segments.
        layout = layout != null && !layout.isBlank() ? layout : layoutPath(segments);
    }

    /** Creates default settings targeting the generated radial menu layout for a fixed number of entries. */
    public static RadialMenuSettings generated(int segments) {
        return new RadialMenuSettings(layoutPath(segments), segments);
    }

    private static String layoutPath(int segments) {
        // Clamped here as well, because generated passes the raw requested count.
        int safeSegments = Math.max(1, segments);
        return LAYOUT_FORMAT.formatted(safeSegments);
    }
}
