/*
 * Parses the attachment block at root → "HyGuns" → "AttachmentSettings" into a type name plus
 * three optional sub-settings: weapon modifiers, zoom and fire sound. Each sub-setting is parsed
 * by its own fromJson and kept only if it reports a value, so absent or empty blocks end up as
 * null fields here. hasAnyValue is true when any of the four fields is set, and equals and
 * hashCode compare all four.
 */
package com.quadara.hygunsplugin.content.settings;

import com.dalvania.core.support.json.JsonValueUtils;
import com.google.gson.JsonObject;

import java.util.Objects;

import javax.annotation.Nullable;

public final class AttachmentItemSettings {
    @Nullable
    private String type;
    @Nullable
    private WeaponSettingsModifier settingsModifiers;
    @Nullable
    private AttachmentZoomSettings zoomSettings;
    @Nullable
    private AttachmentFireSoundSettings fireSoundSettings;

    public AttachmentItemSettings() {
    }

    public AttachmentItemSettings(@Nullable String type, @Nullable WeaponSettingsModifier settingsModifiers) {
        this.type = normalize(type);
        this.settingsModifiers = settingsModifiers;
    }

    /**
     * Each sub-settings result goes through hasAnyValue before it is stored. A block that is
     * missing or holds nothing usable is therefore kept as null rather than as an empty object, so
     * two attachments that both omit a block compare equal field by field.
     */
    public static AttachmentItemSettings fromJson(@Nullable JsonObject root) {
        JsonObject attachmentObject = readAttachmentObject(root);
        AttachmentItemSettings parsed = new AttachmentItemSettings();
        // "Type" is read with stringOrFirst and then trimmed, and a whitespace-only value becomes
        // null.
        parsed.type = normalize(JsonValueUtils.Read.stringOrFirst(attachmentObject, "Type"));

        WeaponSettingsModifier modifiers = WeaponSettingsModifier.fromJson(
            JsonValueUtils.Read.object(attachmentObject, "SettingsModifiers")
        );
        parsed.settingsModifiers = modifiers.hasAnyValue() ? modifiers : null;

        AttachmentZoomSettings zoom = AttachmentZoomSettings.fromJson(
            JsonValueUtils.Read.object(attachmentObject, "ZoomSettings")
        );
        parsed.zoomSettings = zoom.hasAnyValue() ? zoom : null;

        AttachmentFireSoundSettings fireSound = AttachmentFireSoundSettings.fromJson(
            JsonValueUtils.Read.object(attachmentObject, "FireSound")
        );
        parsed.fireSoundSettings = fireSound.hasAnyValue() ? fireSound : null;

        return parsed;
    }

    @Nullable
    private static JsonObject readAttachmentObject(@Nullable JsonObject root) {
        JsonObject hyguns = JsonValueUtils.Read.object(root, "HyGuns");
        return JsonValueUtils.Read.object(hyguns, "AttachmentSettings");
    }

    @Nullable
    private static String normalize(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @Nullable
    public String type() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = normalize(type);
    }

    @Nullable
    public WeaponSettingsModifier settingsModifiers() {
        return settingsModifiers;
    }

    public void setSettingsModifiers(@Nullable WeaponSettingsModifier settingsModifiers) {
        this.settingsModifiers = settingsModifiers;
    }

    @Nullable
    public AttachmentZoomSettings zoomSettings() {
        return zoomSettings;
    }

    public void setZoomSettings(@Nullable AttachmentZoomSettings zoomSettings) {
        this.zoomSettings = zoomSettings;
    }

    @Nullable
    public AttachmentFireSoundSettings fireSoundSettings() {
        return fireSoundSettings;
    }

    public void setFireSoundSettings(@Nullable AttachmentFireSoundSettings fireSoundSettings) {
        this.fireSoundSettings = fireSoundSettings;
    }

    /**
     * Sub-settings count as present just by being non-null. Their own hasAnyValue is checked only
     * in fromJson, so an empty sub-settings object passed to a setter still makes this true.
     */
    public boolean hasAnyValue() {
        return this.type != null
                || this.settingsModifiers != null
                || this.zoomSettings != null
                || this.fireSoundSettings != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AttachmentItemSettings other) {
            return Objects.equals(this.type, other.type)
                && Objects.equals(this.settingsModifiers, other.settingsModifiers)
                && Objects.equals(this.zoomSettings, other.zoomSettings)
                && Objects.equals(this.fireSoundSettings, other.fireSoundSettings);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.settingsModifiers, this.zoomSettings, this.fireSoundSettings);
    }
}
