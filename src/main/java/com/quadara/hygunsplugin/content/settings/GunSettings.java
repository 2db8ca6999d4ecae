/*
 * Parses a gun's JSON settings into optional sections and holds them for lookup and merging.
 * fromJson builds each section from its named sub-object and keeps a section only when that
 * section's hasAnyValue is true. The private number and integer helpers do every numeric read and
 * accept a missing sub-object. hasAnyValue on the whole object ORs the sections, so parsing an
 * empty or missing object reports false. The attachment section is the exception: it is read from
 * the whole gun object and is attached through a package-private setter.
 */
package com.quadara.hygunsplugin.content.settings;

import com.dalvania.core.support.json.JsonValueUtils;
import com.dalvania.core.support.text.ValueUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A gun's settings, read from its {@code HyGuns > GunSettings} object, or the set values of a
 * {@code SettingsModifiers} object. Every field is optional; a section with no value is kept as
 * null, so an empty section and a missing one compare equal.
 */
public final class GunSettings {
    /**
     * After fromJson, each section is either null or holds a value; the public setters can store
     * any section, including an empty one.
     */
    @Nullable private WeaponAmmoSettings ammo;
    @Nullable private WeaponFireSettings fire;
    @Nullable private WeaponProjectileSettings projectiles;
    @Nullable private AutoGuidanceSettings autoGuidanceSettings;
    @Nullable private WallPenetrationSettings wallPenetrationSettings;
    @Nullable private WeaponAttachmentSettings attachments;

    public GunSettings() {
    }

    /**
     * Numeric keys take JSON numbers only: a string there (such as "*1.2") is an operation that
     * WeaponSettingsModifier reads, not a value. Integer keys skip numbers with a fraction.
     */
    public static GunSettings fromJson(@Nullable JsonObject gun) {
        GunSettings parsed = new GunSettings();
        // A null object still yields an instance, with every section null, so callers receive an
        // object whose hasAnyValue is false instead of null.
        if (gun == null) {
            return parsed;
        }
        // When Ammo is absent this is null, and the number and integer helpers then return null
        // for every key.
        JsonObject ammoObject = JsonValueUtils.Read.object(gun, "Ammo");
        WeaponAmmoSettings ammo = new WeaponAmmoSettings();
        ammo.setCapacity(integer(ammoObject, "Capacity"));
        ammo.setItemId(ValueUtils.Checks.nonBlankOrNull(JsonValueUtils.Read.string(ammoObject, "ItemId")));
        ammo.setType(ValueUtils.Checks.nonBlankOrNull(JsonValueUtils.Read.string(ammoObject, "Type")));
        // Reload is nested inside Ammo and collapses to null on its own before the Ammo section is
        // checked.
        JsonObject reloadObject = JsonValueUtils.Read.object(ammoObject, "Reload");
        WeaponReloadSettings reload = new WeaponReloadSettings();
        reload.setAmount(integer(reloadObject, "Amount"));
        reload.setTime(number(reloadObject, "Time"));
        ammo.setReload(reload.hasAnyValue() ? reload : null);
        parsed.ammo = ammo.hasAnyValue() ? ammo : null;

        WeaponFireSettings fire = new WeaponFireSettings();
        // The Fire object is looked up inline because Cooldown is the only key read from it.
        fire.setCooldown(number(JsonValueUtils.Read.object(gun, "Fire"), "Cooldown"));
        parsed.fire = fire.hasAnyValue() ? fire : null;

        JsonObject projectileObject = JsonValueUtils.Read.object(gun, "Projectiles");
        WeaponProjectileSettings projectiles = new WeaponProjectileSettings();
        // Spread is read as a double, while Count and Damage go through the integer reader.
        projectiles.setSpread(number(projectileObject, "Spread"));
        projectiles.setCount(integer(projectileObject, "Count"));
        projectiles.setDamage(integer(projectileObject, "Damage"));
        parsed.projectiles = projectiles.hasAnyValue() ? projectiles : null;

        JsonObject guidanceObject = JsonValueUtils.Read.object(gun, "AutoGuidance");
        AutoGuidanceSettings guidance = new AutoGuidanceSettings();
        guidance.setConeDegrees(number(guidanceObject, "ConeDegrees"));
        guidance.setMaxDistance(number(guidanceObject, "MaxDistance"));
        guidance.setTurnRate(number(guidanceObject, "TurnRate"));
        parsed.autoGuidanceSettings = guidance.hasAnyValue() ? guidance : null;

        JsonObject wallObject = JsonValueUtils.Read.object(gun, "WallPenetration");
        WallPenetrationSettings wall = new WallPenetrationSettings();
        // The JSON key is Blocks, stored as wallPenetrationBlocks.
        wall.setWallPenetrationBlocks(number(wallObject, "Blocks"));
        wall.setDamageReductionModifier(number(wallObject, "DamageReductionModifier"));
        wall.setDamageReductionDistance(number(wallObject, "DamageReductionDistance"));
        parsed.wallPenetrationSettings = wall.hasAnyValue() ? wall : null;

        // Unlike the other sections, attachments are parsed from the whole gun object rather than
        // from a named sub-object.
        WeaponAttachmentSettings attachments = WeaponAttachmentSettings.fromJson(gun);
        parsed.attachments = attachments.hasAnyValue() ? attachments : null;
        return parsed;
    }

    /**
     * Returns null for a missing key, an object or array, or a primitive that is not a number,
     * including a numeric string. A value that parses but is not finite is also dropped. Example:
     * 0.25 gives 0.25, "0.25" gives null, and 1e400 overflows getAsDouble to infinity, which gives
     * null.
     */
    @Nullable
    private static Double number(@Nullable JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        double value = element.getAsDouble();
        return Double.isFinite(value) ? value : null;
    }

    @Nullable
    private static Integer integer(@Nullable JsonObject object, String key) {
        // Passes null when the section object is missing and leaves every other rule to
        // JsonValueUtils.Read.integer.
        return JsonValueUtils.Read.integer(object != null ? object.get(key) : null);
    }

    public boolean hasAnyValue() {
        // Checks each section's own hasAnyValue as well as its presence, since a setter may have
        // stored an empty section.
        return (ammo != null && ammo.hasAnyValue())
                || (fire != null && fire.hasAnyValue())
                || (projectiles != null && projectiles.hasAnyValue())
                || (autoGuidanceSettings != null && autoGuidanceSettings.hasAnyValue())
                || (wallPenetrationSettings != null && wallPenetrationSettings.hasAnyValue())
                || (attachments != null && attachments.hasAnyValue());
    }

    @Nullable
    public WeaponAmmoSettings ammo() {
        return ammo;
    }

    public void setAmmo(@Nullable WeaponAmmoSettings ammo) {
        this.ammo = ammo;
    }

    @Nullable
    public WeaponFireSettings fire() {
        return fire;
    }

    public void setFire(@Nullable WeaponFireSettings fire) {
        this.fire = fire;
    }

    @Nullable
    public WeaponProjectileSettings projectiles() {
        return projectiles;
    }

    public void setProjectiles(@Nullable WeaponProjectileSettings projectiles) {
        this.projectiles = projectiles;
    }

    @Nullable
    public AutoGuidanceSettings autoGuidanceSettings() {
        return autoGuidanceSettings;
    }

    public void setAutoGuidanceSettings(@Nullable AutoGuidanceSettings autoGuidanceSettings) {
        this.autoGuidanceSettings = autoGuidanceSettings;
    }

    @Nullable
    public WallPenetrationSettings wallPenetrationSettings() {
        return wallPenetrationSettings;
    }

    public void setWallPenetrationSettings(@Nullable WallPenetrationSettings wallPenetrationSettings) {
        this.wallPenetrationSettings = wallPenetrationSettings;
    }

    @Nullable
    public WeaponAttachmentSettings attachments() {
        return attachments;
    }

    /** Used by GunSettingsMerger; the attachment section has no setter of its own and is shared as is. */
    void setAttachments(@Nullable WeaponAttachmentSettings attachments) {
        this.attachments = attachments;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares each section with Objects.equals, so this relies on the section classes' own
        // equals, and two null sections match.
        return obj instanceof GunSettings o && Objects.equals(ammo, o.ammo) && Objects.equals(fire, o.fire)
                && Objects.equals(projectiles, o.projectiles) && Objects.equals(autoGuidanceSettings, o.autoGuidanceSettings)
                && Objects.equals(wallPenetrationSettings, o.wallPenetrationSettings) && Objects.equals(attachments, o.attachments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ammo, fire, projectiles, autoGuidanceSettings, wallPenetrationSettings, attachments);
    }
}
