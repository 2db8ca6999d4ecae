package com.dalvania.core.gameplay.player;

import com.dalvania.core.events.EventBus;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import javax.annotation.Nonnull;

/**
 * Republishes the server's player events as core events on the bus.
 */
public final class PlayerEventBridge {
    private final EventBus bus;

    public PlayerEventBridge(@Nonnull EventBus bus) {
        this.bus = bus;
    }

    /**
     * Registers the server listeners on the plug-in's event registry.
     */
    public void install(@Nonnull JavaPlugin plugin) {
        plugin.getEventRegistry().register(DrainPlayerFromWorldEvent.class,
                event -> bus.publish(new CorePlayerRemovedFromWorldEvent(event.getHolder(), event.getWorld())));
    }
}
