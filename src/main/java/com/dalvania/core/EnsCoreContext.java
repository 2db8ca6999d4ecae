/*
 * Holds the plugin and logger that the core is created with. A Builder takes the plugin up front
 * and a logger optionally. Building rejects a null plugin, and it falls back to
 * HytaleLogger.forEnclosingClass() when no logger was given.
 */
package com.dalvania.core;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;

public final class EnsCoreContext {
    private final JavaPlugin plugin;
    private final HytaleLogger logger;

    private EnsCoreContext(@Nonnull Builder builder) {
        this.plugin = Objects.requireNonNull(builder.plugin, "plugin");
        // The logger is null only when builder.logger(...) was never called, and the fallback is
        // chosen once, at build time.
        this.logger = builder.logger != null ? builder.logger : HytaleLogger.forEnclosingClass();
    }

    @Nonnull
    public static Builder builder(@Nonnull JavaPlugin plugin) {
        return new Builder(plugin);
    }

    @Nonnull
    public JavaPlugin plugin() {
        return plugin;
    }

    @Nonnull
    public Path pluginPath() {
        // The path is whatever file the plugin reports through getFile(), looked up on every call.
        return plugin.getFile();
    }

    @Nonnull
    public HytaleLogger logger() {
        return logger;
    }

    public static final class Builder {
        private final JavaPlugin plugin;
        private HytaleLogger logger;

        private Builder(@Nonnull JavaPlugin plugin) {
            this.plugin = plugin;
        }

        @Nonnull
        public Builder logger(@Nonnull HytaleLogger logger) {
            this.logger = logger;
            return this;
        }

        @Nonnull
        public EnsCoreContext build() {
            return new EnsCoreContext(this);
        }
    }
}
