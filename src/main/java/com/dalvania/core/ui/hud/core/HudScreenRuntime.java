package com.dalvania.core.ui.hud.core;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared HUD runtime: the registered screen contracts and one session per attached player, which
 * shows each screen as a {@link HudScreenHud} and patches it when the contract can.
 */
public final class HudScreenRuntime {
    private static final HudScreenRuntime INSTANCE = new HudScreenRuntime();

    private final Map<String, HudScreenContract<?>> screens = new ConcurrentHashMap<>();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private HudScreenRuntime() {
    }

    @Nonnull
    public static HudScreenRuntime get() {
        return INSTANCE;
    }

    /** Registers a screen under its id, replacing an earlier one with that id. */
    public void registerScreen(@Nonnull HudScreenContract<?> contract) {
        screens.put(contract.id(), contract);
    }

    /**
     * Starts (or restarts) the player's session; a previous session's screens are hidden.
     */
    public void attach(@Nonnull PlayerRef playerRef, @Nonnull Player player, @Nullable World world) {
        UUID playerId = playerRef.getUuid();
        if (playerId == null) {
            return;
        }
        Session previous = sessions.put(playerId, new Session(playerRef, player, world));
        if (previous != null) {
            previous.hideAll();
        }
    }

    @Nullable
    public Session getSession(@Nullable UUID playerId) {
        return playerId != null ? sessions.get(playerId) : null;
    }

    /** Ends the player's session and hides its screens; nothing for an unknown player. */
    public void detach(@Nullable UUID playerId) {
        Session session = playerId != null ? sessions.remove(playerId) : null;
        if (session != null) {
            session.hideAll();
        }
    }

    /** Hides every screen, drops every session and every registered screen. */
    public void clear() {
        for (Session session : sessions.values()) {
            session.hideAll();
        }
        sessions.clear();
        screens.clear();
    }

    public final class Session {
        private final PlayerRef playerRef;
        private final Player player;
        @Nullable
        private final World world;
        private final Map<String, Shown<?>> shown = new ConcurrentHashMap<>();

        private Session(PlayerRef playerRef, Player player, @Nullable World world) {
            this.playerRef = playerRef;
            this.player = player;
            this.world = world;
        }

        @Nonnull
        public PlayerRef getPlayerRef() {
            return playerRef;
        }

        @Nullable
        public Player getPlayer() {
            return player;
        }

        /** Runs the task on the session's world thread: now when already there or without a world. */
        public void runOnWorldThread(@Nonnull Runnable task) {
            if (world == null || world.isInThread()) {
                task.run();
            } else {
                world.execute(task);
            }
        }

        /**
         * Shows the registered screen with state. An already shown screen gets the contract's
         * patch when it writes one, else a freshly built hud; an unchanged state sends nothing.
         */
        public <T> void show(@Nonnull HudScreenContract<T> contract, @Nullable T state) {
            if (screens.get(contract.id()) != contract) {
                throw new IllegalArgumentException("HUD screen not registered: " + contract.id());
            }
            @SuppressWarnings("unchecked")
            Shown<T> current = (Shown<T>) shown.get(contract.id());
            if (current != null && current.contract == contract) {
                if (Objects.equals(current.state, state)) {
                    return;
                }
                UICommandBuilder patch = new UICommandBuilder();
                if (contract.patch(current.state, state, patch)) {
                    current.hud.update(patch);
                    shown.put(contract.id(), new Shown<>(contract, current.hud, state));
                    return;
                }
            }
            HudScreenHud<T> hud = new HudScreenHud<>(playerRef, contract, state);
            hud.show();
            shown.put(contract.id(), new Shown<>(contract, hud, state));
        }

        public void hide(@Nonnull String screenId) {
            Shown<?> current = shown.remove(screenId);
            if (current != null) {
                current.hud.hide();
            }
        }

        private void hideAll() {
            for (String screenId : shown.keySet()) {
                hide(screenId);
            }
        }
    }

    private record Shown<T>(HudScreenContract<T> contract, HudScreenHud<T> hud, @Nullable T state) {
    }
}
