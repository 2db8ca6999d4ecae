package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.events.Event;
import com.dalvania.core.events.EventBus;
import com.hypixel.hytale.logger.HytaleLogger;
import com.quadara.hygunsplugin.events.AttachmentRegistryRefreshedEvent;
import com.quadara.hygunsplugin.events.GunRegistryRefreshedEvent;

import java.nio.file.Path;

import javax.annotation.Nullable;

/** Loads every content registry, at start ({@code initial}) and on asset reload. */
public final class ContentRegistries {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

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

    /** A failing listener is logged; the registry stays loaded. */
    static void publish(Event event) {
        try {
            EventBus.global().publish(event);
        } catch (RuntimeException e) {
            ((HytaleLogger.Api) LOGGER.atWarning()).log("Publishing %s failed: %s", event.getClass().getSimpleName(), e.toString());
        }
    }
}
