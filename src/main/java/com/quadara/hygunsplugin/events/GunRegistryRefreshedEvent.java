/*
 * Publishes a snapshot of gun settings by id and why it was built.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.quadara.hygunsplugin.content.settings.GunSettings;

import java.util.Map;

import javax.annotation.Nonnull;

public record GunRegistryRefreshedEvent(
        @Nonnull Map<String, GunSettings> settings,
        @Nonnull Reason reason
) implements Event {
    public GunRegistryRefreshedEvent {
        // Map.copyOf gives an unmodifiable map and throws NullPointerException on null keys or
        // values.
        settings = Map.copyOf(settings);
    }

    public enum Reason {
        INITIAL_LOAD,
        ASSET_RELOAD
    }
}
