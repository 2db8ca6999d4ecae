package com.dalvania.core.ui.hud.lifecycle;

import com.dalvania.core.ui.hud.core.HudScreenRuntime;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * EnsCore-owned HUD lifecycle coordinator that wraps {@link HudScreenRuntime} with a
 * module-supplied callback bridge.
 *
 * <p>The coordinator owns shared HUD lifecycle concerns:
 * runtime initialization, per-player session storage, attach/detach bookkeeping, manual
 * refresh fan-out, and a single server-owned auto-tick loop that drives all tracked HUD
 * players on the world thread.</p>
 *
 * <p>Consumer modules own the per-player HUD contents. That content is expressed through
 * {@link HudLifecycleCallbacks}; per-player ticks are run on the player's world thread.</p>
 *
 * <p>Consumers must keep {@link HudLifecycleCallbacks#tickPlayer(UUID, HudScreenRuntime.Session)}
 * cheap and idempotent because the auto-tick loop may call it frequently.</p>
 */
public final class HudLifecycleCoordinator {

    /**
     * 50 ms gives 20 cycles per second; the first cycle starts one period after scheduling.
     */
    private static final long AUTO_PERIOD_MS = 50L;

    private final String name;
    /** EnsCore-owned logger instance. */
    private final HytaleLogger logger;
    /** Module callback bridge for registration and per-player HUD content. */
    private final HudLifecycleCallbacks callbacks;
    /** Shared EnsCore HUD runtime used for screens and sessions. */
    private final HudScreenRuntime runtime;
    /**
     * Module-owned session cache.
     *
     * <p>Entries are added on successful attach and removed on detach or shutdown.</p>
     */
    private final ConcurrentHashMap<UUID, HudScreenRuntime.Session> sessions = new ConcurrentHashMap<>();
    /** Rate-limits auto-tick failure logs to avoid warning storms. */
    private final AtomicLong lastAutoTickErrorLogMs = new AtomicLong();
    /** Lock guarding auto-tick scheduling and cancellation. */
    private final Object autoLock = new Object();

    /** Runtime initialization guard; reset on shutdown. */
    private volatile boolean initialized;
    /** Server-owned fixed-rate scheduler task that drives tracked-player HUD ticks. */
    private ScheduledFuture<?> autoTask;

    /**
     * Creates a coordinator for one consuming module.
     *
     * @param name module name used in warning logs
     * @param logger EnsCore-owned logger instance
     * @param callbacks module-specific runtime callbacks
     */
    public HudLifecycleCoordinator(@Nonnull String name,
                                   @Nonnull HytaleLogger logger,
                                   @Nonnull HudLifecycleCallbacks callbacks) {
        this.name = name;
        this.logger = logger;
        this.callbacks = callbacks;
        this.runtime = HudScreenRuntime.get();
    }

    /**
     * Prepares the EnsCore HUD runtime for first use if it has not been initialized yet.
     *
     * <p>This method is idempotent. On the first call after construction or shutdown it invokes
     * {@link HudLifecycleCallbacks#registerScreens(HudScreenRuntime)} once. That callback is
     * responsible for registering the module's HUD screens with the shared EnsCore runtime.</p>
     */
    public void initRuntimeIfNeeded() {
        // Lock-free fast path; the flag is checked again under the lock so registerScreens runs
        // once.
        if (initialized) {
            return;
        }

        synchronized (this) {
            if (initialized) {
                return;
            }

            // The flag is set only after registration returns, so a throwing registerScreens is
            // retried on the next call.
            callbacks.registerScreens(runtime);
            initialized = true;
        }
    }

    /**
     * Returns the currently cached EnsCore session for the supplied player.
     *
     * @param playerId player UUID to inspect
     * @return cached runtime session, or {@code null} if the player is not currently tracked
     */
    @Nullable
    public HudScreenRuntime.Session getPlayerSession(@Nullable UUID playerId) {
        return playerId == null ? null : sessions.get(playerId);
    }

    /**
     * Attaches a player using the player's current world as the target world context.
     *
     * @param playerRef EnsCore player reference used as the HUD session anchor
     * @param player Hytale player entity
     */
    public void attachPlayer(@Nullable PlayerRef playerRef, @Nullable Player player) {
        attachPlayer(playerRef, player, player != null ? player.getWorld() : null);
    }

    /**
     * Attaches a player to all EnsCore-registered HUD screens in an explicit world context.
     *
     * <p>The coordinator initializes the EnsCore runtime on demand, stores the new runtime
     * session in the module session cache, invokes attach callbacks, and starts the server-owned
     * auto-tick task if it is not running yet.</p>
     *
     * @param playerRef EnsCore player reference used as the HUD session anchor
     * @param player Hytale player entity
     * @param world attach world context
     */
    public void attachPlayer(@Nullable PlayerRef playerRef, @Nullable Player player, @Nullable World world) {
        if (playerRef == null || player == null || playerRef.getUuid() == null) {
            return;
        }

        initRuntimeIfNeeded();

        UUID playerId = playerRef.getUuid();
        callbacks.beforeAttach(playerId, playerRef, player, world);
        runtime.attach(playerRef, player, world);
        HudScreenRuntime.Session session = runtime.getSession(playerId);
        // A player without a runtime session is not cached or ticked. Auto-tick still starts, and
        // the next cycle stops it if no sessions exist.
        if (session != null) {
            sessions.put(playerId, session);
            callbacks.afterAttach(playerId, session);
        }
        ensureAutoTick();
    }

    /**
     * Detaches the player from the EnsCore HUD runtime and removes the module-owned cache entry.
     *
     * <p>After removing the runtime session, it stops the shared auto-tick task once
     * no tracked players remain.</p>
     *
     * @param playerId player UUID to detach
     */
    public void detachPlayer(@Nullable UUID playerId) {
        if (playerId == null) {
            return;
        }

        // Removing first stops later tick cycles from enqueuing this player. Detach callbacks and
        // runtime.detach run even for an untracked player.
        HudScreenRuntime.Session session = sessions.remove(playerId);
        callbacks.beforeDetach(playerId, session);
        runtime.detach(playerId);
        callbacks.afterDetach(playerId);
        stopAutoTickIfIdle();
    }

    /**
     * Stops the shared auto-tick loop, clears module and runtime tracked state, and resets
     * runtime initialization state.
     *
     * <p>After this method returns, a later {@link #initRuntimeIfNeeded()} call will register
     * screens again if consumer code continues using the coordinator.</p>
     */
    public void shutdown() {
        // Cancelling first prevents new cycles from starting while state is cleared. cancel(false)
        // lets a running cycle finish.
        synchronized (autoLock) {
            ScheduledFuture<?> task = autoTask;
            autoTask = null;
            if (task != null) {
                task.cancel(false);
            }
        }

        callbacks.beforeShutdown();
        sessions.clear();
        runtime.clear();
        callbacks.afterShutdown();
        // Reset last so the next initRuntimeIfNeeded registers screens again.
        initialized = false;
    }

    /**
     * Forces an immediate tick cycle for all tracked players inside their target worlds.
     *
     * <p>This path is additive to the shared auto-tick loop. It allows consumer code to
     * refresh all active HUD-tracked players without waiting for the next scheduled
     * auto-tick.</p>
     */
    public void refreshAllPlayers() {
        initRuntimeIfNeeded();

        // Ticks are only queued on each world thread; this returns before they run.
        sessions.forEach((playerId, session) -> {
            if (session == null) {
                return;
            }

            callbacks.beforeRefresh(playerId, session);

            // Routed through the private tickPlayer so invalid players are detached and failures
            // logged.
            session.runOnWorldThread(() -> tickPlayer(playerId, session));
        });
    }

    /**
     * Starts the server-owned fixed-rate scheduler that drives tracked-player HUD ticks.
     *
     * <p>The scheduler period is fixed at {@link #AUTO_PERIOD_MS}. Each run delegates to
     * {@link #tickAllPlayers()} and isolates exceptions so one failing tick cycle does
     * not silently tear the scheduler down.</p>
     */
    private void ensureAutoTick() {
        synchronized (autoLock) {
            if (autoTask != null) {
                return;
            }

            // Exceptions are caught because a fixed-rate task that throws gets no further runs. An
            // Error is not caught and would end the loop.
            autoTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                try {
                    tickAllPlayers();
                } catch (Exception t) {
                    logAutoError(name + " auto-tick crashed (continuing): %s", t);
                }
            }, AUTO_PERIOD_MS, AUTO_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the shared auto-tick scheduler once no active EnsCore-tracked players remain.
     */
    private void stopAutoTickIfIdle() {
        synchronized (autoLock) {
            // Checked under the same lock as ensureAutoTick so a start and a stop cannot
            // interleave.
            if (!sessions.isEmpty()) {
                return;
            }

            ScheduledFuture<?> task = autoTask;
            autoTask = null;
            if (task != null) {
                task.cancel(false);
            }
        }
    }

    /**
     * Runs one auto-tick cycle for all tracked HUD players.
     *
     * <p>Each tracked player is enqueued onto the world thread of its session and then
     * delegated through {@link #tickPlayer(UUID, HudScreenRuntime.Session)}. After
     * processing all tracked players, the scheduler stops itself if no sessions remain.</p>
     */
    private void tickAllPlayers() {
        initRuntimeIfNeeded();

        sessions.forEach((playerId, session) -> {
            if (session == null) {
                return;
            }

            session.runOnWorldThread(() -> tickPlayer(playerId, session));
        });
        // Detaches happen later on world threads, so the loop stops on the cycle after the last
        // player is removed.
        stopAutoTickIfIdle();
    }

    private void tickPlayer(@Nullable UUID playerId, @Nullable HudScreenRuntime.Session session) {
        if (playerId == null || session == null) {
            return;
        }

        try {
            PlayerRef playerRef = session.getPlayerRef();
            Player player = session.getPlayer();
            // Players that left or became invalid are dropped instead of ticked.
            if (player == null || player.wasRemoved() || playerRef == null || !playerRef.isValid()) {
                // Runs on the world thread and stops auto-tick when this was the last tracked
                // player.
                detachPlayer(playerId);
                return;
            }

            // Runs on the session's world thread, up to 20 times a second, plus refreshes.
            callbacks.tickPlayer(playerId, session);
        } catch (Exception t) {
            logAutoError(name + " tick failed for %s (continuing): %s", playerId, t);
        }
    }

    /**
     * Emits a rate-limited warning through the EnsCore-owned logger.
     *
     * @param format printf-style log format
     * @param args log arguments
     */
    private void logAutoError(@Nonnull String format, Object... args) {
        long now = System.currentTimeMillis();
        long last = lastAutoTickErrorLogMs.get();
        // At most one warning per 10 s is shared by loop crashes and per-player failures; the rest
        // are dropped.
        if (now - last < 10_000L) {
            return;
        }
        // compareAndSet lets only one of several concurrent failing threads log in each window.
        if (lastAutoTickErrorLogMs.compareAndSet(last, now)) {
            logger.atWarning().log(format, args);
        }
    }
}
