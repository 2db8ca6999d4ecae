package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.support.text.ValueUtils;
import com.hypixel.hytale.logger.HytaleLogger;
import com.quadara.hygunsplugin.content.ammo.AmmoDefinition;
import com.quadara.hygunsplugin.content.ammo.AmmoSettings;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Ammo items by item id: every item JSON under {@code Server/Item/Items} holding a
 * {@code HyGuns > AmmoSettings} object ({Type, Icon, Default, SettingsModifiers}).
 */
public final class AmmoRegistry {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static volatile Map<String, AmmoDefinition> AMMO = Map.of();

    private AmmoRegistry() {
    }

    public static synchronized void load(@Nullable Path pluginPath) {
        LinkedHashMap<String, AmmoDefinition> loaded = new LinkedHashMap<>();
        ContentJsonScanner.scan(pluginPath, ContentJsonScanner.ITEMS, (id, root, source) -> {
            AmmoSettings settings = AmmoSettings.fromJson(root);
            if (settings != null) {
                loaded.put(id, new AmmoDefinition(id, settings));
            }
        });
        AMMO = Collections.unmodifiableMap(loaded);
        LOGGER.atInfo().log("AmmoRegistry loaded %d ammo items", loaded.size());
    }

    @Nullable
    public static AmmoDefinition getAmmo(@Nullable String itemId) {
        return itemId != null ? AMMO.get(itemId) : null;
    }

    /**
     * False for null ammo. True when the gun names this ammo's item id, or when the gun's Ammo.Type
     * matches the ammo's Type ignoring case, or when the gun names neither.
     */
    public static boolean isCompatible(@Nullable WeaponAmmoSettings weaponAmmo, @Nullable AmmoDefinition ammo) {
        if (ammo == null) {
            return false;
        }
        String itemId = weaponAmmo != null ? ValueUtils.Checks.nonBlankOrNull(weaponAmmo.itemId()) : null;
        String type = weaponAmmo != null ? ValueUtils.Checks.nonBlankOrNull(weaponAmmo.type()) : null;
        if (itemId == null && type == null) {
            return true;
        }
        String ammoType = ammo.settings() != null ? ValueUtils.Checks.nonBlankOrNull(ammo.settings().type()) : null;
        return (itemId != null && itemId.equals(ammo.itemId()))
                || (type != null && ammoType != null && type.equalsIgnoreCase(ammoType));
    }

    /** All ammo in load order (unmodifiable). */
    public static Map<String, AmmoDefinition> snapshot() {
        return AMMO;
    }

    /** The candidate marked Default, else the first; null when there is none. */
    @Nullable
    public static String resolveDefaultAmmoItemId(@Nullable Map<String, AmmoDefinition> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        for (AmmoDefinition candidate : candidates.values()) {
            if (candidate != null && candidate.settings() != null && candidate.settings().isDefault()) {
                return candidate.itemId();
            }
        }
        Map.Entry<String, AmmoDefinition> first = candidates.entrySet().iterator().next();
        return first.getValue() != null ? first.getValue().itemId() : first.getKey();
    }
}
