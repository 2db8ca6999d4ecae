/*
 * Refreshes a player's ammo HUD whenever an AmmoHudInvalidatedEvent reaches the notification
 * phase. The handler finds the player reference and Player component, preferring values carried on
 * the event and otherwise looking them up through the event's command buffer by entity ref. It
 * then hides or updates the ammo display through HudCoordinator.
 */
package com.quadara.hygunsplugin.ui.hud;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.support.hytale.PlayerRefAccess;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.events.AmmoHudInvalidatedEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AmmoHudEventHandlers {

    private AmmoHudEventHandlers() {
    }

    public static void register(@Nonnull EventBus eventBus) {
        eventBus.subscribe(
                AmmoHudInvalidatedEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "AmmoHudEventHandlers.refreshAmmoHud",
                AmmoHudEventHandlers::refreshAmmoHud
        );
    }

    private static void refreshAmmoHud(@Nonnull AmmoHudInvalidatedEvent event) {
        var playerRef = resolvePlayerRef(event);
        // Without a player reference there is no HUD to target, so the event is dropped.
        if (playerRef == null) return;

        // The Player may still be null here; it is only used by the runtime-safe update.
        var player = resolvePlayer(event);
        var itemStack = event.itemStack();
        // A null item stack means there is nothing to show, so the ammo display is hidden.
        if (itemStack == null) {
            HudCoordinator.hideAmmo(playerRef);
        } else if (event.runtimeSafe()) {
            HudCoordinator.updateAmmoRuntimeSafe(playerRef, player, itemStack);
        } else {
            HudCoordinator.updateAmmo(playerRef, itemStack);
        }
    }

    @Nullable
    private static PlayerRef resolvePlayerRef(@Nonnull AmmoHudInvalidatedEvent event) {
        if (event.playerRef() != null) return event.playerRef();
        // The lookup needs both the command buffer and the entity ref; if either is missing, the
        // result is null.
        if (event.commandBuffer() != null && event.playerEntityRef() != null) {
            return PlayerRefAccess.getValid(event.playerEntityRef(), event.commandBuffer());
        }
        return null;
    }

    @Nullable
    private static Player resolvePlayer(@Nonnull AmmoHudInvalidatedEvent event) {
        if (event.player() != null) return event.player();
        if (event.commandBuffer() != null && event.playerEntityRef() != null) {
            return event.commandBuffer().getComponent(event.playerEntityRef(), Player.getComponentType());
        }
        return null;
    }
}
