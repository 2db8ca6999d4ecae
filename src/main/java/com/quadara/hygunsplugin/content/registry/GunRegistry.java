package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.json.JsonValueUtils;
import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.events.GunRegistryRefreshedEvent;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Gun settings by base item id, read from {@code HyGuns > GunSettings} of each item JSON under
 * {@code Server/Item/Items}. Readers see an immutable snapshot swapped in at the end of each load.
 */
public final class GunRegistry {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static volatile Map<String, GunSettings> SETTINGS = Map.of();

    private GunRegistry() {
    }

    /** Rebuilds the registry, then publishes GunRegistryRefreshedEvent with the given reason. */
    public static synchronized void load(@Nullable Path pluginPath, GunRegistryRefreshedEvent.Reason reason) {
        LinkedHashMap<String, GunSettings> loaded = new LinkedHashMap<>();
        ContentJsonScanner.scan(pluginPath, ContentJsonScanner.ITEMS, (id, root, source) -> {
            JsonObject gun = JsonValueUtils.Read.object(JsonValueUtils.Read.object(root, "HyGuns"), "GunSettings");
            if (gun != null) {
                loaded.put(id, GunSettings.fromJson(gun));
            }
        });
        SETTINGS = Collections.unmodifiableMap(loaded);
        LOGGER.atInfo().log("GunRegistry loaded %d guns", loaded.size());
        EventBus.global().publish(new GunRegistryRefreshedEvent(SETTINGS, reason));
    }

    /** A state-variant id answers with its original gun's settings. */
    @Nullable
    public static GunSettings getSettings(@Nullable String itemId) {
        if (itemId == null) {
            return null;
        }
        Map<String, GunSettings> settings = SETTINGS;
        GunSettings found = settings.get(itemId);
        if (found == null) {
            String original = ItemStateIdResolver.originalItemId(itemId);
            found = original != null && !original.equals(itemId) ? settings.get(original) : null;
        }
        return found;
    }

    /** Null when the stack is empty or no registered gun; prefers the stack's remembered original id. */
    @Nullable
    public static GunSettings getSettings(@Nullable ItemStack stack) {
        if (ItemStack.isEmpty(stack)) {
            return null;
        }
        GunSettings found = getSettings(ItemStateIdResolver.originalItemId(stack));
        return found != null ? found : getSettings(stack.getItemId());
    }
}
