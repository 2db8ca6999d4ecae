/*
 * Holds a gun's three optional homing values as a mutable bean, where null means the value was not
 * set. The hasAnyValue method lets GunSettings.fromJson drop a section with no values. Value-based
 * equals and hashCode let whole GunSettings objects be compared by content.
 */
package com.quadara.hygunsplugin.content.settings;

import java.util.Objects;

import javax.annotation.Nullable;

/** The gun's {@code AutoGuidance} section: homing cone in degrees, maximum distance and turn rate. */
public final class AutoGuidanceSettings {
    @Nullable private Double coneDegrees;
    @Nullable private Double maxDistance;
    @Nullable private Double turnRate;

    public AutoGuidanceSettings() {
    }

    @Nullable
    public Double coneDegrees() {
        return coneDegrees;
    }

    public void setConeDegrees(@Nullable Double coneDegrees) {
        this.coneDegrees = coneDegrees;
    }

    @Nullable
    public Double maxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(@Nullable Double maxDistance) {
        this.maxDistance = maxDistance;
    }

    @Nullable
    public Double turnRate() {
        return turnRate;
    }

    public void setTurnRate(@Nullable Double turnRate) {
        this.turnRate = turnRate;
    }

    /**
     * Package-private; GunSettings.fromJson keeps this section only when this returns true and
     * stores null otherwise.
     */
    boolean hasAnyValue() {
        return coneDegrees != null || maxDistance != null || turnRate != null;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses Objects.equals on the boxed values, so two unset fields count as equal, and 1.0
        // matches only 1.0.
        return obj instanceof AutoGuidanceSettings o && Objects.equals(coneDegrees, o.coneDegrees)
                && Objects.equals(maxDistance, o.maxDistance) && Objects.equals(turnRate, o.turnRate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coneDegrees, maxDistance, turnRate);
    }
}
