/*
 * Wraps one optional cooldown, with null meaning not set, and gives value equality so sections
 * compare by content.
 */
package com.quadara.hygunsplugin.content.settings;

import java.util.Objects;

import javax.annotation.Nullable;

/** The gun's {@code Fire} section: the delay between shots in seconds. */
public final class WeaponFireSettings {
    @Nullable private Double cooldown;

    public WeaponFireSettings() {
    }

    @Nullable
    public Double cooldown() {
        return cooldown;
    }

    public void setCooldown(@Nullable Double cooldown) {
        this.cooldown = cooldown;
    }

    /**
     * True exactly when the cooldown is set, so a section with no cooldown counts as empty.
     */
    boolean hasAnyValue() {
        return cooldown != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WeaponFireSettings o && Objects.equals(cooldown, o.cooldown);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(cooldown);
    }
}
