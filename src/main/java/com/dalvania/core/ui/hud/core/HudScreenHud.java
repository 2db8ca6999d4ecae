/*
 * Shows one HUD screen to one player with a fixed state. The constructor takes the screen ID and
 * z-order from the contract, and each build passes the stored state to the contract's build.
 */
package com.dalvania.core.ui.hud.core;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thin internal CustomUIHud adapter that delegates UI command construction to a HudScreenContract.
 */
final class HudScreenHud<T> extends CustomUIHud {

    private final HudScreenContract<T> contract;
    @Nullable
    private final T state;

    HudScreenHud(@Nonnull PlayerRef playerRef,
                 @Nonnull HudScreenContract<T> contract,
                 @Nullable T state) {
        super(playerRef, contract.id(), contract.zIndex());
        this.contract = contract;
        this.state = state;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder uiCommandBuilder) {
        // Every build uses the state given at construction, which may be null.
        contract.build(state, uiCommandBuilder);
    }
}
