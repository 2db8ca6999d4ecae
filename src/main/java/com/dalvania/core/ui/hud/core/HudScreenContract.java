package com.dalvania.core.ui.hud.core;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nullable;

/**
 * Contract describing a typed HUD screen.
 *
 * <p>A contract owns stable identity, z-order, state type, and the complete
 * and partial UI command creation for one screen.</p>
 */
public interface HudScreenContract<T> {

    /** Returns the stable screen ID. */
    String id();

    /** Returns the relative z-order for this screen. */
    int zIndex();

    /** Returns the typed state class accepted by this screen. */
    Class<T> stateType();

    /** Builds the full UI command list for a fresh screen HUD. */
    void build(@Nullable T state, UICommandBuilder uiCommandBuilder);

    /** Builds a partial update when the contract can safely compute one; otherwise the caller should rebuild. */
    default boolean patch(@Nullable T previousState, @Nullable T nextState, UICommandBuilder uiCommandBuilder) {
        // Returning false means no partial update was written, so the caller must rebuild through
        // build().
        return false;
    }
}
