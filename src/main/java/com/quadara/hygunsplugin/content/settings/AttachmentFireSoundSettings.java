/*
 * Holds an optional volume operation, read from the "Volume" string of a JSON object, and applies
 * it to a base volume. When no operation is set, applyVolume returns the base unchanged, and
 * hasAnyValue reports false so callers can drop the instance.
 */
package com.quadara.hygunsplugin.content.settings;

import com.dalvania.core.support.json.JsonValueUtils;
import com.dalvania.core.support.math.NumericOperations;
import com.google.gson.JsonObject;

import java.util.Objects;

import javax.annotation.Nullable;

public final class AttachmentFireSoundSettings {
    @Nullable
    private NumericOperations.Operation volume;

    public AttachmentFireSoundSettings() {
    }

    public AttachmentFireSoundSettings(@Nullable NumericOperations.Operation volume) {
        this.volume = volume;
    }

    /**
     * Both branches build a new instance, so callers get an object, never null, and can call
     * hasAnyValue on the result directly.
     */
    public static AttachmentFireSoundSettings fromJson(@Nullable JsonObject object) {
        if (object == null) {
            return new AttachmentFireSoundSettings();
        }
        return new AttachmentFireSoundSettings(
            NumericOperations.Operation.parse(JsonValueUtils.Read.string(object, "Volume"))
        );
    }

    @Nullable
    public NumericOperations.Operation volume() {
        return volume;
    }

    public void setVolume(@Nullable NumericOperations.Operation volume) {
        this.volume = volume;
    }

    public boolean hasAnyValue() {
        return volume != null;
    }

    /**
     * With no operation set, applyVolume(0.8) returns 0.8. Otherwise the result is whatever the
     * stored operation computes from 0.8.
     */
    public double applyVolume(double baseVolume) {
        return this.volume != null ? this.volume.apply(baseVolume) : baseVolume;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AttachmentFireSoundSettings other) {
            return Objects.equals(this.volume, other.volume);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.volume);
    }
}
