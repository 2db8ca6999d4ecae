package com.quadara.hygunsplugin.content.registry;

import com.quadara.hygunsplugin.events.AttachmentRegistryRefreshedEvent;
import com.quadara.hygunsplugin.events.GunRegistryRefreshedEvent;

import java.nio.file.Path;

import javax.annotation.Nullable;

/** Loads every content registry, at start ({@code initial}) and on asset reload. */
public final class ContentRegistries {
    private ContentRegistries() {
    }

    /**
     * Attachment types and attachments, ammo, combat states and NPC role ammo first; the guns last,
     * so the listeners of GunRegistryRefreshedEvent find the rest loaded.
     */
    public static void loadAll(@Nullable Path pluginPath, boolean initial) {
        AttachmentRegistry.load(pluginPath, initial
                ? AttachmentRegistryRefreshedEvent.Reason.INITIAL_LOAD
                : AttachmentRegistryRefreshedEvent.Reason.ASSET_RELOAD);
        AmmoRegistry.load(pluginPath);
        CombatStateRegistry.load(pluginPath);
        NpcAmmoRegistry.loadFromJar(pluginPath);
        GunRegistry.load(pluginPath, initial
                ? GunRegistryRefreshedEvent.Reason.INITIAL_LOAD
                : GunRegistryRefreshedEvent.Reason.ASSET_RELOAD);
    }
}
