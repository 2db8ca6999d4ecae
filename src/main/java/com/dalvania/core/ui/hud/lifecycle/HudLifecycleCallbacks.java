package com.dalvania.core.ui.hud.lifecycle;

import com.dalvania.core.ui.hud.core.HudScreenRuntime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Module-owned hooks for EnsCore HUD session lifecycle coordination.
 */
public interface HudLifecycleCallbacks {

    /** Registers all typed HUD screens with the shared runtime. Called on every init cycle. */
    void registerScreens(@Nonnull HudScreenRuntime runtime);

    /** Builds or patches per-player HUD state. Should be cheap and idempotent; called on every tick cycle. */
    void tickPlayer(@Nonnull UUID playerId, @Nonnull HudScreenRuntime.Session session);

    /**
     * Runs before the runtime attach; world may be null when the player has none.
     */
    default void beforeAttach(@Nonnull UUID playerId,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull Player player,
                              @Nullable World world) {
    }

    /**
     * Called only when the runtime produced a session for the player.
     */
    default void afterAttach(@Nonnull UUID playerId, @Nonnull HudScreenRuntime.Session session) {
    }

    /**
     * Session is null when the player was not tracked in the coordinator's cache.
     */
    default void beforeDetach(@Nonnull UUID playerId, @Nullable HudScreenRuntime.Session session) {
    }

    default void afterDetach(@Nonnull UUID playerId) {
    }

    default void beforeRefresh(@Nonnull UUID playerId, @Nonnull HudScreenRuntime.Session session) {
    }

    /**
     * Called after the auto-tick loop is cancelled but before sessions and runtime state are
     * cleared.
     */
    default void beforeShutdown() {
    }

    default void afterShutdown() {
    }
}
