/*
 * Builds the attachment map from item JSON and serves lookups from it. Each load first refreshes
 * the attachment types, then scans the items and swaps in the new map as a whole. It then
 * announces both maps through the global event bus, so listeners get types and attachments from
 * the same load. Readers take no lock; they read whichever map was last assigned.
 */
package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.json.JsonValueUtils;
import com.hypixel.hytale.logger.HytaleLogger;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.settings.AttachmentItemSettings;
import com.quadara.hygunsplugin.events.AttachmentRegistryRefreshedEvent;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Attachments by item id: every item JSON under {@code Server/Item/Items} holding a
 * {@code HyGuns > AttachmentSettings} object.
 */
public final class AttachmentRegistry {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Volatile and replaced whole, never changed in place; it starts empty, so lookups made before
     * the first load return null or false.
     */
    private static volatile Map<String, AttachmentDefinition> ATTACHMENTS = Map.of();

    private AttachmentRegistry() {
    }

    /**
     * Loads the attachment types first, then the attachments, and publishes
     * AttachmentRegistryRefreshedEvent with both.
     */
    public static synchronized void load(@Nullable Path pluginPath, AttachmentRegistryRefreshedEvent.Reason reason) {
        // Must run before the publish below, which reads the type map this call replaces.
        AttachmentTypeRegistry.load(pluginPath);
        LinkedHashMap<String, AttachmentDefinition> loaded = new LinkedHashMap<>();
        ContentJsonScanner.scan(pluginPath, ContentJsonScanner.ITEMS, (id, root, source) -> {
            // Only the presence of the AttachmentSettings object decides membership, while the
            // settings themselves are parsed from the whole item root.
            if (JsonValueUtils.Read.object(JsonValueUtils.Read.object(root, "HyGuns"), "AttachmentSettings") != null) {
                loaded.put(id, new AttachmentDefinition(id, AttachmentItemSettings.fromJson(root)));
            }
        });
        ATTACHMENTS = Collections.unmodifiableMap(loaded);
        LOGGER.atInfo().log("AttachmentRegistry loaded %d attachments", loaded.size());
        EventBus.global().publish(new AttachmentRegistryRefreshedEvent(ATTACHMENTS, AttachmentTypeRegistry.byType(), reason));
    }

    @Nullable
    public static AttachmentDefinition getAttachment(@Nullable String itemId) {
        // A null id short-circuits to null because the map is never asked for a null key.
        return itemId != null ? ATTACHMENTS.get(itemId) : null;
    }

    /** True for a registered attachment item, with or without values. */
    public static boolean isAttachment(@Nullable String itemId) {
        return itemId != null && ATTACHMENTS.containsKey(itemId);
    }
}
