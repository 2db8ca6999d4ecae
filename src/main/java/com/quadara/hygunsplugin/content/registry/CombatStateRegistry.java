/*
 * Loads combat state definitions from their own folder and answers lookups by id. Load fills a
 * fresh map, then replaces the shared snapshot in one volatile assignment, so readers never see a
 * half-built map. Get runs its argument through the same key function as load, so "Stunned ",
 * "stunned" and "STUNNED" all reach one entry.
 */
package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.support.json.JsonValueUtils;
import com.hypixel.hytale.logger.HytaleLogger;
import com.quadara.hygunsplugin.content.combat.CombatStateDefinition;
import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Combat states, one JSON file each under {@code Server/HyGuns/CombatStates}: the id is the Id key
 * or else the file name; keys Name, Description and SettingsModifiers. Keyed by the trimmed,
 * lower-cased id, as CombatStatesComponent stores its states.
 */
public final class CombatStateRegistry {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static volatile Map<String, CombatStateDefinition> STATES = Map.of();

    private CombatStateRegistry() {
    }

    public static synchronized void load(@Nullable Path pluginPath) {
        LinkedHashMap<String, CombatStateDefinition> loaded = new LinkedHashMap<>();
        ContentJsonScanner.scan(pluginPath, "Server/HyGuns/CombatStates", (fileId, root, source) -> {
            String id = JsonValueUtils.Read.string(root, "Id");
            // A missing or blank Id key falls back to the file name, so a file stunned.json with
            // no Id becomes state "stunned".
            id = id != null && !id.isBlank() ? id.trim() : fileId.trim();
            // Only a blank file name, such as a file named just .json, can leave nothing after
            // trimming; that file is logged and skipped.
            if (id.isEmpty()) {
                ContentJsonScanner.skipped(source, "blank combat state id");
                return;
            }
            // Ids that differ only in case or outer spaces share a key, and the file visited last
            // replaces the earlier one, though the stored definition keeps its own spelling.
            loaded.put(key(id), new CombatStateDefinition(
                    id,
                    JsonValueUtils.Read.string(root, "Name"),
                    JsonValueUtils.Read.string(root, "Description"),
                    WeaponSettingsModifier.fromJson(JsonValueUtils.Read.object(root, "SettingsModifiers")),
                    source));
        });
        STATES = Collections.unmodifiableMap(loaded);
        LOGGER.atInfo().log("CombatStateRegistry loaded %d combat states", loaded.size());
    }

    @Nullable
    public static CombatStateDefinition get(@Nullable String stateId) {
        // Null or blank ids return null without a map lookup.
        return stateId != null && !stateId.isBlank() ? STATES.get(key(stateId)) : null;
    }

    private static String key(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }
}
