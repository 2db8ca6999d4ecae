package com.quadara.hygunsplugin.content.ammo;

import com.dalvania.core.support.json.JsonValueUtils;
import com.dalvania.core.support.text.ValueUtils;
import com.google.gson.JsonObject;
import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier;

import javax.annotation.Nullable;

/**
 * An ammo item's {@code HyGuns > AmmoSettings}: its Type (matched against a gun's Ammo.Type), the
 * Icon shown while reloading, whether it is the Default pick, and the SettingsModifiers it applies
 * to the gun that fires it (null when it has none).
 */
public record AmmoSettings(
        @Nullable String type,
        @Nullable String icon,
        boolean isDefault,
        @Nullable WeaponSettingsModifier settingsModifiers
) {
    /** Null when the item root has no {@code HyGuns > AmmoSettings} object, i.e. is no ammo. */
    @Nullable
    public static AmmoSettings fromJson(@Nullable JsonObject itemRoot) {
        JsonObject settings = JsonValueUtils.Read.object(JsonValueUtils.Read.object(itemRoot, "HyGuns"), "AmmoSettings");
        if (settings == null) {
            return null;
        }
        WeaponSettingsModifier modifiers = WeaponSettingsModifier.fromJson(JsonValueUtils.Read.object(settings, "SettingsModifiers"));
        Boolean isDefault = JsonValueUtils.Read.bool(settings.get("Default"));
        return new AmmoSettings(
                ValueUtils.Checks.nonBlankOrNull(JsonValueUtils.Read.stringOrFirst(settings, "Type")),
                ValueUtils.Checks.nonBlankOrNull(JsonValueUtils.Read.string(settings, "Icon")),
                Boolean.TRUE.equals(isDefault),
                modifiers.hasAnyValue() ? modifiers : null);
    }
}
