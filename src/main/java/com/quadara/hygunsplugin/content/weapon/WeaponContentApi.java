package com.quadara.hygunsplugin.content.weapon;

import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;

import javax.annotation.Nullable;

/** Read-only access to the loaded gun settings; a state-variant id answers with its gun's settings. */
public final class WeaponContentApi {
    private WeaponContentApi() {
    }

    @Nullable
    public static GunSettings getSettings(@Nullable String itemId) {
        return GunRegistry.getSettings(itemId);
    }
}
