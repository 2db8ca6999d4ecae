/*
 * Holds optional spread, count and damage values, each null until set so GunSettingsMerger can
 * fill gaps from a base section. Equality and hashing cover all three.
 */
package com.quadara.hygunsplugin.content.settings;

import java.util.Objects;

import javax.annotation.Nullable;

/** The gun's {@code Projectiles} section: spread, projectiles per shot and damage per projectile. */
public final class WeaponProjectileSettings {
    @Nullable private Double spread;
    /**
     * count and damage are whole numbers while spread is a double. No bounds are checked here, so
     * zero or negative values are stored as given.
     */
    @Nullable private Integer count;
    @Nullable private Integer damage;

    public WeaponProjectileSettings() {
    }

    @Nullable
    public Double spread() {
        return spread;
    }

    public void setSpread(@Nullable Double spread) {
        this.spread = spread;
    }

    @Nullable
    public Integer count() {
        return count;
    }

    public void setCount(@Nullable Integer count) {
        this.count = count;
    }

    @Nullable
    public Integer damage() {
        return damage;
    }

    public void setDamage(@Nullable Integer damage) {
        this.damage = damage;
    }

    boolean hasAnyValue() {
        return spread != null || count != null || damage != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WeaponProjectileSettings o && Objects.equals(spread, o.spread)
                && Objects.equals(count, o.count) && Objects.equals(damage, o.damage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(spread, count, damage);
    }
}
