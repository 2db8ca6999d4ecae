/*
 * Holds the three optional wall-penetration values as boxed doubles, where null means not set, so
 * GunSettingsMerger can fall back to a base value field by field. Value equality and hashing cover
 * all three fields, and hasAnyValue reports whether any of them is set.
 */
package com.quadara.hygunsplugin.content.settings;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The gun's {@code WallPenetration} section: blocks a shot passes through, and the damage
 * reduction modifier and distance applied while doing so.
 */
public final class WallPenetrationSettings {
    /**
     * Each field stays null until set. No range is enforced here, so any double, including a
     * negative one, is stored as given.
     */
    @Nullable private Double wallPenetrationBlocks;
    @Nullable private Double damageReductionModifier;
    @Nullable private Double damageReductionDistance;

    public WallPenetrationSettings() {
    }

    @Nullable
    public Double wallPenetrationBlocks() {
        return wallPenetrationBlocks;
    }

    public void setWallPenetrationBlocks(@Nullable Double wallPenetrationBlocks) {
        this.wallPenetrationBlocks = wallPenetrationBlocks;
    }

    @Nullable
    public Double damageReductionModifier() {
        return damageReductionModifier;
    }

    public void setDamageReductionModifier(@Nullable Double damageReductionModifier) {
        this.damageReductionModifier = damageReductionModifier;
    }

    @Nullable
    public Double damageReductionDistance() {
        return damageReductionDistance;
    }

    public void setDamageReductionDistance(@Nullable Double damageReductionDistance) {
        this.damageReductionDistance = damageReductionDistance;
    }

    /**
     * True when at least one field is non-null. A section the merger builds from two empty
     * sections returns false.
     */
    boolean hasAnyValue() {
        return wallPenetrationBlocks != null || damageReductionModifier != null || damageReductionDistance != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WallPenetrationSettings o && Objects.equals(wallPenetrationBlocks, o.wallPenetrationBlocks)
                && Objects.equals(damageReductionModifier, o.damageReductionModifier)
                && Objects.equals(damageReductionDistance, o.damageReductionDistance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wallPenetrationBlocks, damageReductionModifier, damageReductionDistance);
    }
}
