/*
 * Ties reload state to other weapon events through the event bus passed to register. Firing a
 * weapon cancels an active reload. Reload start, completion and cancellation each publish an
 * AmmoHudInvalidatedEvent, with reason RELOAD_CHANGED, on the global bus, whichever bus the
 * handlers were registered on. Each handler returns without doing anything when the player data it
 * needs is null.
 */
package com.quadara.hygunsplugin.gameplay.reload;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.events.AmmoHudInvalidatedEvent;
import com.quadara.hygunsplugin.events.BeforeWeaponFireEvent;
import com.quadara.hygunsplugin.events.WeaponReloadCancelledEvent;
import com.quadara.hygunsplugin.events.WeaponReloadCompletedEvent;
import com.quadara.hygunsplugin.events.WeaponReloadStartedEvent;

import javax.annotation.Nonnull;

/**
 * Event-driven reload lifecycle coordination for cache invalidation and reload UX cleanup.
 */
public final class ReloadLifecycleEventHandlers {
    private ReloadLifecycleEventHandlers() {
    }

    /**
     * The fire handler runs in the MUTATION phase and the three reload handlers in NOTIFICATION,
     * all at NORMAL priority. The string passed with each subscription names its handler.
     */
    public static void register(@Nonnull EventBus eventBus) {
        eventBus.subscribe(
            BeforeWeaponFireEvent.class,
            EventPhase.MUTATION,
            EventPriority.NORMAL,
            "ReloadLifecycleEventHandlers.cancelReloadBeforeFire",
            ReloadLifecycleEventHandlers::cancelReloadBeforeFire
        );
        eventBus.subscribe(
            WeaponReloadStartedEvent.class,
            EventPhase.NOTIFICATION,
            EventPriority.NORMAL,
            "ReloadLifecycleEventHandlers.updateAmmoHudAfterReloadStarted",
            ReloadLifecycleEventHandlers::updateAmmoHudAfterReloadStarted
        );
        eventBus.subscribe(
            WeaponReloadCompletedEvent.class,
            EventPhase.NOTIFICATION,
            EventPriority.NORMAL,
            "ReloadLifecycleEventHandlers.updateAmmoHudAfterReloadCompleted",
            ReloadLifecycleEventHandlers::updateAmmoHudAfterReloadCompleted
        );
        eventBus.subscribe(
            WeaponReloadCancelledEvent.class,
            EventPhase.NOTIFICATION,
            EventPriority.NORMAL,
            "ReloadLifecycleEventHandlers.updateAmmoHudAfterReloadCancelled",
            ReloadLifecycleEventHandlers::updateAmmoHudAfterReloadCancelled
        );
    }

    /**
     * The PlayerRef is used when present. The player entity is used only when there is no
     * PlayerRef. Either way the cancel reason is SHOOT.
     */
    private static void cancelReloadBeforeFire(@Nonnull BeforeWeaponFireEvent event) {
        if (event.playerRef() != null) {
            ReloadManager.cancel(event.playerRef(), ReloadManager.CancelReason.SHOOT);
            return;
        }
        if (event.player() != null) {
            ReloadManager.cancel(event.player(), ReloadManager.CancelReason.SHOOT);
        }
    }

    /**
     * Passes on the event's own command buffer and entity ref, with the flag set to false. Unlike
     * the other two handlers, it does not check the weapon stack for null.
     */
    private static void updateAmmoHudAfterReloadStarted(@Nonnull WeaponReloadStartedEvent event) {
        if (event.playerRef() == null || event.player() == null) {
            return;
        }

        EventBus.global().publish(new AmmoHudInvalidatedEvent(
            event.commandBuffer(),
            event.playerEntityRef(),
            event.playerRef(),
            event.player(),
            event.weaponStack(),
            false,
            AmmoHudInvalidatedEvent.Reason.RELOAD_CHANGED
        ));
    }

    /**
     * Publishes with a null command buffer, takes the entity ref from player.getReference() and
     * sets the flag to true.
     */
    private static void updateAmmoHudAfterReloadCompleted(@Nonnull WeaponReloadCompletedEvent event) {
        if (event.playerRef() == null || event.player() == null || event.weaponStack() == null) {
            return;
        }

        EventBus.global().publish(new AmmoHudInvalidatedEvent(
            null,
            event.player().getReference(),
            event.playerRef(),
            event.player(),
            event.weaponStack(),
            true,
            AmmoHudInvalidatedEvent.Reason.RELOAD_CHANGED
        ));
    }

    /**
     * Builds the same HUD event as completion, using the cancelled event's weapon stack, and skips
     * publishing when that stack is null.
     */
    private static void updateAmmoHudAfterReloadCancelled(@Nonnull WeaponReloadCancelledEvent event) {
        ItemStack weaponStack = event.weaponStack();
        if (event.playerRef() == null || event.player() == null || weaponStack == null) {
            return;
        }

        EventBus.global().publish(new AmmoHudInvalidatedEvent(
            null,
            event.player().getReference(),
            event.playerRef(),
            event.player(),
            weaponStack,
            true,
            AmmoHudInvalidatedEvent.Reason.RELOAD_CHANGED
        ));
    }
}
