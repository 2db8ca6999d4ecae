/*
 * Parses the attachment part of a gun's JSON settings into slot definitions, default item ids per
 * slot type and optional schema display values. fromJson reads the schema and its "Slots" from the
 * "AttachmentsDefinition" object, and reads "DefaultAttachments" from the top level. It trims each
 * key and skips keys that trim to empty. Schema fields stay null when absent, and the public
 * getters substitute the DEFAULT_ constants. hasAnyValue, equals and hashCode look at the raw
 * fields. Both maps are LinkedHashMaps, so JSON key order survives into the copies handed out.
 */
package com.quadara.hygunsplugin.content.settings;

import com.dalvania.core.support.json.JsonValueUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WeaponAttachmentSettings {
    public static final int DEFAULT_SCHEMA_WIDTH = 780;
    public static final int DEFAULT_SCHEMA_HEIGHT = 420;
    public static final double DEFAULT_SCHEMA_ANIMATION_DURATION = 0.5D;
    public static final String DEFAULT_SCHEMA_ANIMATION_TIMING = "Linear";
    /**
     * Keyed by trimmed slot type; fromJson stores only slots whose hasAnyValue is true.
     */
    private final LinkedHashMap<String, AttachmentSlotSettings> supportedAttachments = new LinkedHashMap<>();
    private final LinkedHashMap<String, List<String>> defaultAttachments = new LinkedHashMap<>();
    /**
     * Null means no value was read; the getters below then fall back to the matching DEFAULT_
     * constant.
     */
    @Nullable private String weaponSchema;
    @Nullable private Integer weaponSchemaWidth;
    @Nullable private Integer weaponSchemaHeight;
    @Nullable private Double weaponSchemaAnimationDuration;
    @Nullable private String weaponSchemaAnimationTiming;

    public WeaponAttachmentSettings() {
    }

    /**
     * Copies the entries into this instance's own map, so later changes to the argument map are
     * not seen here; a null map leaves it empty.
     */
    public WeaponAttachmentSettings(Map<String, AttachmentSlotSettings> supportedAttachments) {
        if (supportedAttachments != null) {
            this.supportedAttachments.putAll(supportedAttachments);
        }
    }

    /**
     * Creates attachment settings from a gun JSON object.
     *
     * @param settings gun JSON object
     * @return attachment settings
     */
    public static WeaponAttachmentSettings fromJson(@Nullable JsonObject settings) {
        // Starts with every field null and both maps empty, so a missing JSON section simply
        // leaves the defaults in place.
        WeaponAttachmentSettings parsed = new WeaponAttachmentSettings();
        JsonObject definition = JsonValueUtils.Read.object(settings, "AttachmentsDefinition");
        if (definition != null) parsed.readWeaponSchema(definition);
        JsonObject supported = JsonValueUtils.Read.object(definition, "Slots");
        if (supported != null) {
            for (Map.Entry<String, JsonElement> entry : supported.entrySet()) {
                String type = normalizeType(entry.getKey());
                // Blank keys and non-object slot values are skipped. Two keys that trim alike,
                // such as "Scope" and " Scope ", both map to "Scope", and the later entry replaces
                // the earlier one.
                if (type == null || entry.getValue() == null || !entry.getValue().isJsonObject()) continue;
                AttachmentSlotSettings slot = AttachmentSlotSettings.fromJson(entry.getValue().getAsJsonObject());
                if (slot.hasAnyValue()) parsed.supportedAttachments.put(type, slot);
            }
        }
        JsonObject defaults = JsonValueUtils.Read.object(settings, "DefaultAttachments");
        if (defaults != null) {
            for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
                String type = normalizeType(entry.getKey());
                List<String> itemIds = readDefaultItemIds(entry.getValue());
                // A key whose value yields no item ids is dropped rather than stored with an empty
                // list.
                if (type != null && !itemIds.isEmpty()) parsed.defaultAttachments.put(type, itemIds);
            }
        }
        return parsed;
    }

    /**
     * Reads the optional "WeaponSchema" object; any value the Read helpers return as null stays
     * null, so its getter uses the default.
     */
    private void readWeaponSchema(@Nonnull JsonObject definition) {
        JsonObject schema = JsonValueUtils.Read.object(definition, "WeaponSchema");
        if (schema == null) {
            return;
        }
        weaponSchema = JsonValueUtils.Read.string(schema, "Image");
        // Size is read as width then height from the first two array elements; any further
        // elements are ignored.
        Integer[] schemaSize = readSize(schema.get("Size"));
        weaponSchemaWidth = schemaSize[0];
        weaponSchemaHeight = schemaSize[1];
        weaponSchemaAnimationDuration = JsonValueUtils.Read.nonNegativeDouble(schema.get("AnimationDuration"));
        weaponSchemaAnimationTiming = normalizeAnimationTiming(JsonValueUtils.Read.string(schema, "AnimationTiming"));
    }

    /**
     * Always returns a two-element array. Both entries stay null when the element is missing, is
     * not an array or has fewer than two items. For example, [640] gives {null, null}, and the
     * getters then report 780 by 420.
     */
    private static Integer[] readSize(@Nullable JsonElement element) {
        Integer[] size = new Integer[]{null, null};
        if (element != null && element.isJsonArray() && element.getAsJsonArray().size() >= 2) {
            size[0] = JsonValueUtils.Read.positiveInt(element.getAsJsonArray().get(0));
            size[1] = JsonValueUtils.Read.positiveInt(element.getAsJsonArray().get(1));
        }
        return size;
    }

    /**
     * Accepts either an array of ids or a single value: ["a", "b"] gives [a, b] and "a" gives [a].
     * Entries for which nonBlankString returns null are left out. The result is an unmodifiable
     * list, empty rather than null when nothing usable is found.
     */
    private static List<String> readDefaultItemIds(@Nullable JsonElement element) {
        if (element == null) {
            return List.of();
        }
        if (element.isJsonArray()) {
            ArrayList<String> values = new ArrayList<>();
            for (JsonElement child : element.getAsJsonArray()) {
                String itemId = JsonValueUtils.Read.nonBlankString(child);
                if (itemId != null) {
                    values.add(itemId);
                }
            }
            return List.copyOf(values);
        }
        String itemId = JsonValueUtils.Read.nonBlankString(element);
        return itemId != null ? List.of(itemId) : List.of();
    }

    @Nullable
    private static String normalizeAnimationTiming(@Nullable String raw) {
        if (raw == null) return null;
        // Case, surrounding spaces, hyphens and underscores are ignored, so "Ease-In_Out" becomes
        // "easeinout" and maps to "EaseInOut". The Quad suffix maps to the plain name. Any other
        // text, "Linear" included, falls to the default, so a present timing string is never
        // stored as null.
        return switch (raw.trim().replace("-", "").replace("_", "").toLowerCase(Locale.ROOT)) {
            case "easein", "easeinquad" -> "EaseIn";
            case "easeout", "easeoutquad" -> "EaseOut";
            case "easeinout", "easeinoutquad" -> "EaseInOut";
            case "easeincubic" -> "EaseInCubic";
            case "easeoutcubic" -> "EaseOutCubic";
            case "easeinoutcubic" -> "EaseInOutCubic";
            default -> DEFAULT_SCHEMA_ANIMATION_TIMING;
        };
    }

    @Nullable
    private static String normalizeType(@Nullable String raw) {
        // An empty result after trimming becomes null, which callers use to skip the key.
        if (raw == null) return null;
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * An unmodifiable copy that keeps the JSON order held in the field.
     */
    public Map<String, AttachmentSlotSettings> supportedAttachments() {
        // Builds a fresh shallow copy on each call, so later changes to this object do not show in
        // a map already handed out; the slot objects themselves are shared.
        return Collections.unmodifiableMap(new LinkedHashMap<>(supportedAttachments));
    }

    /**
     * Same copy rule as supportedAttachments(); the inner lists come only from readDefaultItemIds
     * and are already unmodifiable.
     */
    public Map<String, List<String>> defaultAttachments() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(defaultAttachments));
    }

    @Nullable
    public String weaponSchema() {
        return weaponSchema;
    }

    public int weaponSchemaWidth() {
        return weaponSchemaWidth != null ? weaponSchemaWidth : DEFAULT_SCHEMA_WIDTH;
    }

    public int weaponSchemaHeight() {
        return weaponSchemaHeight != null ? weaponSchemaHeight : DEFAULT_SCHEMA_HEIGHT;
    }

    public double weaponSchemaAnimationDuration() {
        return weaponSchemaAnimationDuration != null ? weaponSchemaAnimationDuration : DEFAULT_SCHEMA_ANIMATION_DURATION;
    }

    public String weaponSchemaAnimationTiming() {
        return weaponSchemaAnimationTiming != null ? weaponSchemaAnimationTiming : DEFAULT_SCHEMA_ANIMATION_TIMING;
    }

    /**
     * Sums only positive slot counts and skips null settings or counts. For example, counts 2,
     * null and 1 give 3; with no slots the result is 0.
     */
    public int capacity() {
        int capacity = 0;
        for (AttachmentSlotSettings settings : supportedAttachments.values()) {
            Integer count = settings != null ? settings.count() : null;
            if (count != null && count > 0) {
                capacity += count;
            }
        }
        return capacity;
    }

    /**
     * Checks the raw fields, so an instance whose getters only return DEFAULT_ constants reports
     * false.
     */
    public boolean hasAnyValue() {
        return !supportedAttachments.isEmpty()
                || !defaultAttachments.isEmpty()
                || weaponSchema != null
                || weaponSchemaWidth != null
                || weaponSchemaHeight != null
                || weaponSchemaAnimationDuration != null
                || weaponSchemaAnimationTiming != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WeaponAttachmentSettings other)) return false;
        // Compares raw fields, so an unset width and an explicit 780 are unequal even though
        // weaponSchemaWidth() returns 780 for both.
        return Objects.equals(supportedAttachments, other.supportedAttachments)
                && Objects.equals(defaultAttachments, other.defaultAttachments)
                && Objects.equals(weaponSchema, other.weaponSchema)
                && Objects.equals(weaponSchemaWidth, other.weaponSchemaWidth)
                && Objects.equals(weaponSchemaHeight, other.weaponSchemaHeight)
                && Objects.equals(weaponSchemaAnimationDuration, other.weaponSchemaAnimationDuration)
                && Objects.equals(weaponSchemaAnimationTiming, other.weaponSchemaAnimationTiming);
    }

    @Override
    public int hashCode() {
        return Objects.hash(supportedAttachments, defaultAttachments, weaponSchema, weaponSchemaWidth, weaponSchemaHeight, weaponSchemaAnimationDuration, weaponSchemaAnimationTiming);
    }
}
