/*
 * Holds optional amount and time values nested under an ammo section, with null marking a value as
 * not set. WeaponAmmoSettings relies on hasAnyValue and equals here when testing or comparing its
 * own reload.
 */
package com.quadara.hygunsplugin.content.settings;

import java.util.Objects;

import javax.annotation.Nullable;

/** The gun's {@code Ammo.Reload} section: rounds per reload and reload time in seconds. */
public final class WeaponReloadSettings {
    @Nullable private Integer amount;
    @Nullable private Double time;

    public WeaponReloadSettings() {
    }

    @Nullable
    public Integer amount() {
        return amount;
    }

    public void setAmount(@Nullable Integer amount) {
        this.amount = amount;
    }

    @Nullable
    public Double time() {
        return time;
    }

    public void setTime(@Nullable Double time) {
        this.time = time;
    }

    /**
     * Returns false only when both values are null, which is how an empty reload section reads as
     * unset.
     */
    boolean hasAnyValue() {
        return amount != null || time != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WeaponReloadSettings o && Objects.equals(amount, o.amount) && Objects.equals(time, o.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(amount, time);
    }
}
