// Stand-in for the Hytale server API (not the real server): the base class of a Java plug-in.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = HytaleLogger.get(init.name());
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public String getName() { return init.name(); }

    public Path getFile() { return init.file(); }

    public HytaleLogger getLogger() { return logger; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() { return EntityStore.REGISTRY; }
}
