/*
 * Builds the effective settings for a gun from an overlay and a base, with the overlay's values
 * taking precedence. merge passes each of the five mutable sections to its own helper. Each helper
 * returns null when both sides lack the section; otherwise it builds a new section whose fields
 * come from pick. A missing side is replaced by an empty object, so the helpers read fields
 * without null checks and that side contributes nothing.
 */
package com.quadara.hygunsplugin.content.settings;

import javax.annotation.Nullable;

/**
 * Merges two gun settings into a fresh deep copy: inside each section, a value set in the overlay
 * wins field by field, else the base value is kept. Callers change the result in place, so no
 * mutable section of either input is ever shared with it. The attachment section (no setters) is
 * taken whole, the overlay's when it has one.
 */
public final class GunSettingsMerger {
    private GunSettingsMerger() {
    }

    @Nullable
    public static GunSettings merge(@Nullable GunSettings overlay, @Nullable GunSettings base) {
        // The result is null only when both inputs are null. A single non-null input is still
        // copied into a new object rather than returned, so mutating the result never touches it.
        if (overlay == null && base == null) {
            return null;
        }
        // An absent side becomes an empty settings object whose sections are all null, so each
        // helper sees that side as contributing nothing.
        GunSettings over = overlay != null ? overlay : new GunSettings();
        GunSettings under = base != null ? base : new GunSettings();
        GunSettings merged = new GunSettings();
        merged.setAmmo(ammo(over.ammo(), under.ammo()));
        merged.setFire(fire(over.fire(), under.fire()));
        merged.setProjectiles(projectiles(over.projectiles(), under.projectiles()));
        merged.setAutoGuidanceSettings(guidance(over.autoGuidanceSettings(), under.autoGuidanceSettings()));
        merged.setWallPenetrationSettings(wall(over.wallPenetrationSettings(), under.wallPenetrationSettings()));
        merged.setAttachments(over.attachments() != null ? over.attachments() : under.attachments());
        return merged;
    }

    /**
     * Null means unset, so any non-null overlay value wins even when it is 0: overlay 0 over base
     * 12 gives 0. The chosen Integer, Double or String is shared as is, which keeps the copy
     * independent because those types are immutable.
     */
    private static <T> T pick(@Nullable T over, @Nullable T under) {
        return over != null ? over : under;
    }

    @Nullable
    private static WeaponAmmoSettings ammo(@Nullable WeaponAmmoSettings over, @Nullable WeaponAmmoSettings under) {
        // A section present on either side yields a non-null result even when all its fields are
        // null, since hasAnyValue is not consulted here.
        if (over == null && under == null) {
            return null;
        }
        WeaponAmmoSettings o = over != null ? over : new WeaponAmmoSettings();
        WeaponAmmoSettings u = under != null ? under : new WeaponAmmoSettings();
        WeaponAmmoSettings merged = new WeaponAmmoSettings();
        merged.setCapacity(pick(o.capacity(), u.capacity()));
        merged.setItemId(pick(o.itemId(), u.itemId()));
        merged.setType(pick(o.type(), u.type()));
        // The reload subsection is merged one level deeper by the same rule. When neither side has
        // one, the merged ammo keeps reload null rather than an empty section. For example,
        // overlay reload {amount 5} over base reload {amount 1, time 2.5} gives {amount 5, time
        // 2.5}.
        if (o.reload() != null || u.reload() != null) {
            WeaponReloadSettings ro = o.reload() != null ? o.reload() : new WeaponReloadSettings();
            WeaponReloadSettings ru = u.reload() != null ? u.reload() : new WeaponReloadSettings();
            WeaponReloadSettings reload = new WeaponReloadSettings();
            reload.setAmount(pick(ro.amount(), ru.amount()));
            reload.setTime(pick(ro.time(), ru.time()));
            merged.setReload(reload);
        }
        return merged;
    }

    @Nullable
    private static WeaponFireSettings fire(@Nullable WeaponFireSettings over, @Nullable WeaponFireSettings under) {
        if (over == null && under == null) {
            return null;
        }
        // With a single field, the null checks are written inline instead of substituting empty
        // sections, and the outcome is the same.
        WeaponFireSettings merged = new WeaponFireSettings();
        merged.setCooldown(pick(over != null ? over.cooldown() : null, under != null ? under.cooldown() : null));
        return merged;
    }

    @Nullable
    private static WeaponProjectileSettings projectiles(@Nullable WeaponProjectileSettings over, @Nullable WeaponProjectileSettings under) {
        if (over == null && under == null) {
            return null;
        }
        // For example, overlay {damage 8} over base {spread 1.5, count 6, damage 4} yields spread
        // 1.5, count 6, damage 8.
        WeaponProjectileSettings o = over != null ? over : new WeaponProjectileSettings();
        WeaponProjectileSettings u = under != null ? under : new WeaponProjectileSettings();
        WeaponProjectileSettings merged = new WeaponProjectileSettings();
        merged.setSpread(pick(o.spread(), u.spread()));
        merged.setCount(pick(o.count(), u.count()));
        merged.setDamage(pick(o.damage(), u.damage()));
        return merged;
    }

    @Nullable
    private static AutoGuidanceSettings guidance(@Nullable AutoGuidanceSettings over, @Nullable AutoGuidanceSettings under) {
        if (over == null && under == null) {
            return null;
        }
        AutoGuidanceSettings o = over != null ? over : new AutoGuidanceSettings();
        AutoGuidanceSettings u = under != null ? under : new AutoGuidanceSettings();
        AutoGuidanceSettings merged = new AutoGuidanceSettings();
        merged.setConeDegrees(pick(o.coneDegrees(), u.coneDegrees()));
        merged.setMaxDistance(pick(o.maxDistance(), u.maxDistance()));
        merged.setTurnRate(pick(o.turnRate(), u.turnRate()));
        return merged;
    }

    @Nullable
    private static WallPenetrationSettings wall(@Nullable WallPenetrationSettings over, @Nullable WallPenetrationSettings under) {
        if (over == null && under == null) {
            return null;
        }
        WallPenetrationSettings o = over != null ? over : new WallPenetrationSettings();
        WallPenetrationSettings u = under != null ? under : new WallPenetrationSettings();
        WallPenetrationSettings merged = new WallPenetrationSettings();
        merged.setWallPenetrationBlocks(pick(o.wallPenetrationBlocks(), u.wallPenetrationBlocks()));
        merged.setDamageReductionModifier(pick(o.damageReductionModifier(), u.damageReductionModifier()));
        merged.setDamageReductionDistance(pick(o.damageReductionDistance(), u.damageReductionDistance()));
        return merged;
    }
}
