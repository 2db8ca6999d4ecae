package com.quadara.hygunsplugin.ui.radial;

/**
 * One visible radial item icon, either generated item icon or plain background texture.
 *
 * @param value item id or texture path depending on {@code itemIcon}
 * @param itemIcon whether {@code value} should be rendered as an item icon
 */
public record RadialMenuIcon(String value, boolean itemIcon) {
    /**
     * Blank value, so isEmpty is true and sync hides the icon.
     */
    public static RadialMenuIcon empty() {
        return new RadialMenuIcon("", false);
    }

    public static RadialMenuIcon texture(String texturePath) {
        return new RadialMenuIcon(texturePath, false);
    }

    public static RadialMenuIcon item(String itemId) {
        return new RadialMenuIcon(itemId, true);
    }

    /** Whether this icon has neither item nor texture content. */
    public boolean isEmpty() {
        // A null or whitespace value counts as empty regardless of itemIcon.
        return value == null || value.isBlank();
    }
}
