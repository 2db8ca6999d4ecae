/*
 * Reads optional zoom settings for an attachment (zoom steps, transition duration and easing,
 * overlay texture and side fill color) and overlays them on a fallback ZoomManager.ZoomSettings.
 * Each field stays null unless the JSON yields a value. mergeWithFallback takes each non-null
 * field from this object and each null one from the fallback. hasAnyValue lets callers discard
 * instances where nothing was set.
 */
package com.quadara.hygunsplugin.content.settings;

import com.dalvania.core.support.json.JsonValueUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomManager;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

public final class AttachmentZoomSettings {
    @Nullable
    private float[] steps;
    @Nullable
    private Long transitionDurationMs;
    @Nullable
    private String transitionEasing;
    @Nullable
    private String overlayTexturePath;
    @Nullable
    private String overlaySideFillColor;

    public static AttachmentZoomSettings fromJson(@Nullable JsonObject object) {
        AttachmentZoomSettings parsed = new AttachmentZoomSettings();
        if (object == null) {
            return parsed;
        }
        parsed.steps = positiveFloatArray(object, "Steps");
        parsed.transitionDurationMs = nonNegativeLong(object, "TransitionDurationMs");
        parsed.transitionEasing = JsonValueUtils.Read.string(object, "TransitionEasing");
        parsed.overlayTexturePath = JsonValueUtils.Read.stringOrFirst(object, "OverlayTexturePath");
        parsed.overlaySideFillColor = JsonValueUtils.Read.string(object, "OverlaySideFillColor");
        // "OverlaySideFillColor" wins when both keys are present; "SideFillColor" is consulted
        // only when the first read gives null.
        if (parsed.overlaySideFillColor == null) {
            parsed.overlaySideFillColor = JsonValueUtils.Read.string(object, "SideFillColor");
        }
        return parsed;
    }

    @Nullable
    private static float[] positiveFloatArray(@Nullable JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return null;
        }
        // The buffer is sized for the whole array and cut down with Arrays.copyOf afterwards,
        // because skipped elements leave unused slots at the end.
        float[] values = new float[object.getAsJsonArray(key).size()];
        int count = 0;
        for (JsonElement element : object.getAsJsonArray(key)) {
            Double value = JsonValueUtils.Read.positiveDouble(element);
            if (value != null && value >= 1.0D) {
                values[count++] = value.floatValue();
            }
        }
        return count > 0 ? Arrays.copyOf(values, count) : null;
    }

    @Nullable
    private static Long nonNegativeLong(@Nullable JsonObject object, String key) {
        Double value = JsonValueUtils.Read.nonNegativeDouble(object != null ? object.get(key) : null);
        return value != null ? Math.round(value) : null;
    }

    /**
     * Each field is chosen on its own. An attachment that sets only Steps therefore keeps the
     * fallback's duration, easing, texture and fill color.
     */
    public ZoomManager.ZoomSettings mergeWithFallback(ZoomManager.ZoomSettings fallback) {
        return ZoomManager.ZoomSettings.of(
            this.steps != null ? this.steps : fallback.steps(),
            this.transitionDurationMs != null ? this.transitionDurationMs : fallback.transitionDurationMs(),
            this.transitionEasing != null ? this.transitionEasing : fallback.transitionEasing(),
            this.overlayTexturePath != null ? this.overlayTexturePath : fallback.overlayTexturePath(),
            this.overlaySideFillColor != null ? this.overlaySideFillColor : fallback.overlaySideFillColor()
        );
    }

    @Nullable
    public float[] steps() {
        return this.steps != null ? Arrays.copyOf(this.steps, this.steps.length) : null;
    }

    @Nullable
    public String overlayTexturePath() {
        return overlayTexturePath;
    }

    @Nullable
    public String overlaySideFillColor() {
        return overlaySideFillColor;
    }

    public boolean hasAnyValue() {
        return this.steps != null
                || this.transitionDurationMs != null
                || this.transitionEasing != null
                || this.overlayTexturePath != null
                || this.overlaySideFillColor != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AttachmentZoomSettings other) {
            return Arrays.equals(this.steps, other.steps)
                && Objects.equals(this.transitionDurationMs, other.transitionDurationMs)
                && Objects.equals(this.transitionEasing, other.transitionEasing)
                && Objects.equals(this.overlayTexturePath, other.overlayTexturePath)
                && Objects.equals(this.overlaySideFillColor, other.overlaySideFillColor);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the float contents, so instances that are equal under the
        // Arrays.equals check in equals also hash alike.
        return 31 * Arrays.hashCode(this.steps)
            + Objects.hash(this.transitionDurationMs, this.transitionEasing, this.overlayTexturePath,
                this.overlaySideFillColor);
    }
}
