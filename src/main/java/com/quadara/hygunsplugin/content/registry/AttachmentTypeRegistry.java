package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.support.json.JsonValueUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;
import com.quadara.hygunsplugin.content.attachments.AttachmentTypeDefinition;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Attachment types, one JSON file each under {@code Server/HyGuns/AttachmentTypes}: the id is the
 * file's Type key or else its file name; keys Icon, Name, Description (translation keys), AnyAllowed,
 * Accepts, ConflictsWith (a string or an array of strings) and MaxCount. Lookups trim and ignore
 * case. "*" is the wildcard slot and is never registered.
 */
public final class AttachmentTypeRegistry {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static volatile Map<String, AttachmentTypeDefinition> TYPES = Map.of();

    private AttachmentTypeRegistry() {
    }

    /** Run by AttachmentRegistry.load, which publishes both maps together. */
    public static synchronized void load(@Nullable Path pluginPath) {
        LinkedHashMap<String, AttachmentTypeDefinition> loaded = new LinkedHashMap<>();
        ContentJsonScanner.scan(pluginPath, "Server/HyGuns/AttachmentTypes", (id, root, source) -> {
            String type = JsonValueUtils.Read.string(root, "Type");
            type = type != null && !type.isBlank() ? type.trim() : id.trim();
            if (type.isEmpty() || "*".equals(type)) {
                ContentJsonScanner.skipped(source, "\"*\" or blank attachment type");
                return;
            }
            loaded.put(key(type), new AttachmentTypeDefinition(
                    type,
                    JsonValueUtils.Read.string(root, "Icon"),
                    JsonValueUtils.Read.string(root, "Name"),
                    JsonValueUtils.Read.string(root, "Description"),
                    Boolean.TRUE.equals(JsonValueUtils.Read.bool(root.get("AnyAllowed"))),
                    strings(root.get("Accepts")),
                    strings(root.get("ConflictsWith")),
                    JsonValueUtils.Read.nonNegativeInt(root.get("MaxCount")),
                    source));
        });
        TYPES = Collections.unmodifiableMap(loaded);
        LOGGER.atInfo().log("AttachmentTypeRegistry loaded %d attachment types", loaded.size());
    }

    @Nullable
    public static AttachmentTypeDefinition get(@Nullable String type) {
        return type != null && !type.isBlank() ? TYPES.get(key(type)) : null;
    }

    /** The loaded types by their authored type name, in load order. */
    static Map<String, AttachmentTypeDefinition> byType() {
        LinkedHashMap<String, AttachmentTypeDefinition> byType = new LinkedHashMap<>();
        for (AttachmentTypeDefinition definition : TYPES.values()) {
            byType.put(definition.type(), definition);
        }
        return byType;
    }

    private static String key(String type) {
        return type.trim().toLowerCase(Locale.ROOT);
    }

    private static List<String> strings(@Nullable JsonElement element) {
        ArrayList<String> values = new ArrayList<>();
        if (element == null) {
            return values;
        }
        for (JsonElement child : element.isJsonArray() ? element.getAsJsonArray() : List.of(element)) {
            String value = JsonValueUtils.Read.nonBlankString(child);
            if (value != null) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
