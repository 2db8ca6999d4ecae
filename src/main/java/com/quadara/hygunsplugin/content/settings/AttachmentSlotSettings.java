/*
 * Describes one attachment slot: its count, a visual flag, an index, a layout position label, X/Y
 * position, an optional start position and a side anchor. Fields stay null when unset so
 * hasAnyValue, equals and hashCode can tell "not given" from a given value. The int and boolean
 * getters substitute defaults instead: 0 for positions, false for visual, and the plain position
 * for a missing start coordinate. Strings are normalized in the full constructor and in the
 * setters, so fromJson and code that builds instances directly store the same forms.
 */
package com.quadara.hygunsplugin.content.settings;

import com.dalvania.core.support.json.JsonValueUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AttachmentSlotSettings {
    @Nullable
    private Integer count;
    @Nullable
    private Boolean visual;
    @Nullable
    private Integer index;
    @Nullable
    private String layoutPosition;
    @Nullable
    private Integer positionX;
    @Nullable
    private Integer positionY;
    @Nullable
    private Integer startPositionX;
    @Nullable
    private Integer startPositionY;
    @Nullable
    private String slotPoint;

    public AttachmentSlotSettings() {
    }

    public AttachmentSlotSettings(@Nullable Integer count) {
        this.count = count;
    }

    public AttachmentSlotSettings(@Nullable Integer count, @Nullable Boolean visual, @Nullable Integer index) {
        this(count, visual, index, null, null, null, null, null, null);
    }

    public AttachmentSlotSettings(
        @Nullable Integer count,
        @Nullable Boolean visual,
        @Nullable Integer index,
        @Nullable String layoutPosition,
        @Nullable Integer positionX,
        @Nullable Integer positionY,
        @Nullable Integer startPositionX,
        @Nullable Integer startPositionY,
        @Nullable String slotPoint
    ) {
        this.count = count;
        this.visual = visual;
        this.index = index;
        this.layoutPosition = normalizeLayoutPosition(layoutPosition);
        this.positionX = positionX;
        this.positionY = positionY;
        this.startPositionX = startPositionX;
        this.startPositionY = startPositionY;
        this.slotPoint = normalizeSlotPoint(slotPoint);
    }

    /**
     * Position and StartPosition are JSON arrays read as [x, y], with each coordinate fetched on
     * its own. A one-element array therefore sets only the X coordinate and leaves Y null.
     */
    public static AttachmentSlotSettings fromJson(@Nullable JsonObject object) {
        if (object == null) {
            return new AttachmentSlotSettings();
        }
        return new AttachmentSlotSettings(
            JsonValueUtils.Read.positiveInt(object.get("Count")),
            JsonValueUtils.Read.bool(object.get("Visual")),
            JsonValueUtils.Read.nonNegativeInt(object.get("Index")),
            JsonValueUtils.Read.nonBlankString(object.get("LayoutPosition")),
            positionValue(object, "Position", 0),
            positionValue(object, "Position", 1),
            positionValue(object, "StartPosition", 0),
            positionValue(object, "StartPosition", 1),
            JsonValueUtils.Read.nonBlankString(object.get("SlotPoint"))
        );
    }

    @Nullable
    private static Integer positionValue(@Nonnull JsonObject object, @Nonnull String key, int index) {
        JsonElement position = object.get(key);
        if (position == null || !position.isJsonArray() || position.getAsJsonArray().size() <= index) {
            return null;
        }
        return JsonValueUtils.Read.integer(position.getAsJsonArray().get(index));
    }

    @Nullable
    private static String normalizeLayoutPosition(@Nullable String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    @Nullable
    private static String normalizeSlotPoint(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "top" -> "Top";
            case "left" -> "Left";
            case "right" -> "Right";
            case "bottom" -> "Bottom";
            default -> null;
        };
    }

    @Nullable
    public Integer count() {
        return count;
    }

    public void setCount(@Nullable Integer count) {
        this.count = count;
    }

    /**
     * A null flag reads as false here, though hasAnyValue and equals still treat it as unset.
     */
    public boolean visual() {
        return Boolean.TRUE.equals(visual);
    }

    public void setVisual(@Nullable Boolean visual) {
        this.visual = visual;
    }

    @Nullable
    public Integer index() {
        return index;
    }

    public void setIndex(@Nullable Integer index) {
        this.index = index;
    }

    @Nullable
    public String layoutPosition() {
        return layoutPosition;
    }

    public void setLayoutPosition(@Nullable String layoutPosition) {
        this.layoutPosition = normalizeLayoutPosition(layoutPosition);
    }

    /**
     * An unset coordinate reads as 0, while the stored null lets equals tell an explicit 0 from a
     * missing value.
     */
    public int positionX() {
        return positionX != null ? positionX : 0;
    }

    public void setPositionX(@Nullable Integer positionX) {
        this.positionX = positionX;
    }

    public int positionY() {
        return positionY != null ? positionY : 0;
    }

    public void setPositionY(@Nullable Integer positionY) {
        this.positionY = positionY;
    }

    /**
     * True only when both start coordinates are set. With just one set, the start getters mix that
     * value with the plain position.
     */
    public boolean hasStartPosition() {
        return this.startPositionX != null && this.startPositionY != null;
    }

    /**
     * Falls back per coordinate to positionX(). With position [4, 7] and no start position this
     * returns 4, or 0 when position is unset too.
     */
    public int startPositionX() {
        return this.startPositionX != null ? this.startPositionX : positionX();
    }

    public void setStartPositionX(@Nullable Integer startPositionX) {
        this.startPositionX = startPositionX;
    }

    public int startPositionY() {
        return this.startPositionY != null ? this.startPositionY : positionY();
    }

    public void setStartPositionY(@Nullable Integer startPositionY) {
        this.startPositionY = startPositionY;
    }

    @Nullable
    public String slotPoint() {
        return slotPoint;
    }

    public void setSlotPoint(@Nullable String slotPoint) {
        this.slotPoint = normalizeSlotPoint(slotPoint);
    }

    public boolean hasAnyValue() {
        return this.count != null
                || this.visual != null
                || this.index != null
                || this.layoutPosition != null
                || this.positionX != null
                || this.positionY != null
                || this.startPositionX != null
                || this.startPositionY != null
                || this.slotPoint != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AttachmentSlotSettings other) {
            return Objects.equals(this.count, other.count)
                && Objects.equals(this.visual, other.visual)
                && Objects.equals(this.index, other.index)
                && Objects.equals(this.layoutPosition, other.layoutPosition)
                && Objects.equals(this.positionX, other.positionX)
                && Objects.equals(this.positionY, other.positionY)
                && Objects.equals(this.startPositionX, other.startPositionX)
                && Objects.equals(this.startPositionY, other.startPositionY)
                && Objects.equals(this.slotPoint, other.slotPoint);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.count, this.visual, this.index, this.layoutPosition, this.positionX, this.positionY,
                this.startPositionX, this.startPositionY, this.slotPoint);
    }

    @Override
    public String toString() {
        // Prints the raw stored fields, so unset values show as null rather than the defaults the
        // getters return.
        return "AttachmentSlotSettings{" +
            "count=" + count +
            ", visual=" + visual +
            ", index=" + index +
            ", layoutPosition='" + layoutPosition + '\'' +
            ", positionX=" + positionX +
            ", positionY=" + positionY +
            ", startPositionX=" + startPositionX +
            ", startPositionY=" + startPositionY +
            ", slotPoint='" + slotPoint + '\'' +
            '}';
    }
}
