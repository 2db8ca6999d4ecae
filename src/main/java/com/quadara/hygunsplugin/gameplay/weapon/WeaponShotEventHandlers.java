/*
 * Links weapon-fire outcomes to their follow-up effects through event-bus handlers. After a
 * successful shot it starts a fire-delay cooldown on the weapon's runtime item. After both
 * successful and failed shots it publishes an ammo HUD invalidation. The cooldown handler
 * subscribes in the MUTATION phase and the HUD handlers in the NOTIFICATION phase, and none of
 * them run until register has been called with a bus.
 */
package com.quadara.hygunsplugin.gameplay.weapon;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponFireSettings;
import com.quadara.hygunsplugin.events.AmmoHudInvalidatedEvent;
import com.quadara.hygunsplugin.events.WeaponFireFailedEvent;
import com.quadara.hygunsplugin.events.WeaponFiredEvent;
import com.quadara.hygunsplugin.runtime.components.FireDelayComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;

import javax.annotation.Nonnull;

public final class WeaponShotEventHandlers {

    private WeaponShotEventHandlers() {
    }

    public static void register(@Nonnull EventBus eventBus) {
        eventBus.subscribe(
                WeaponFiredEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "WeaponShotEventHandlers.applyFireDelayAfterFire",
                WeaponShotEventHandlers::applyFireDelayAfterFire
        );
        eventBus.subscribe(
                WeaponFiredEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "WeaponShotEventHandlers.updateAmmoHudAfterFire",
                WeaponShotEventHandlers::updateAmmoHudAfterFire
        );
        eventBus.subscribe(
                WeaponFireFailedEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "WeaponShotEventHandlers.updateAmmoHudAfterFireFailed",
                WeaponShotEventHandlers::updateAmmoHudAfterFireFailed
        );
    }

    /**
     * A missing, zero or negative cooldown returns before the component lookup, so guns without a
     * cooldown never get a FireDelayComponent from this handler.
     */
    private static void applyFireDelayAfterFire(@Nonnull WeaponFiredEvent event) {
        final double fireDelaySeconds = resolveFireCooldownSeconds(event.effectiveSettings());
        if (fireDelaySeconds <= 0.0d) {
            return;
        }
        final FireDelayComponent fireDelay = ItemRuntimeEcs.ensureComponent(
                event.weaponRuntimeRef(),
                FireDelayComponent.getComponentType()
        );
        final long nowMs = System.currentTimeMillis();
        // Converts seconds to whole milliseconds by rounding to nearest, with a floor of 1 ms so a
        // tiny positive cooldown still sets a delay. For example, 0.25 s gives 250 ms, while
        // 0.0004 s rounds to 0 and is clamped to 1.
        final long durationMs = Math.max(1L, Math.round(fireDelaySeconds * 1000.0d));
        // The delay is anchored at wall-clock time from System.currentTimeMillis, not game ticks.
        fireDelay.setDelay(nowMs, durationMs);
    }

    /**
     * Publishes on the global bus, not the bus given to register, and passes the weapon's
     * post-fire stack with the WEAPON_FIRED reason.
     */
    private static void updateAmmoHudAfterFire(@Nonnull WeaponFiredEvent event) {
        EventBus.global().publish(new AmmoHudInvalidatedEvent(
                event.commandBuffer(),
                event.playerEntityRef(),
                event.playerRef(),
                null,
                event.weaponAfter(),
                true,
                AmmoHudInvalidatedEvent.Reason.WEAPON_FIRED
        ));
    }

    /**
     * Mirrors the post-fire HUD update but passes the event's weapon stack and tags the refresh
     * WEAPON_FIRE_FAILED.
     */
    private static void updateAmmoHudAfterFireFailed(@Nonnull WeaponFireFailedEvent event) {
        EventBus.global().publish(new AmmoHudInvalidatedEvent(
                event.commandBuffer(),
                event.playerEntityRef(),
                event.playerRef(),
                null,
                event.weaponStack(),
                true,
                AmmoHudInvalidatedEvent.Reason.WEAPON_FIRE_FAILED
        ));
    }

    /**
     * Every missing link resolves to 0.0: null settings, null fire settings or a null cooldown,
     * and likewise any non-positive cooldown. For example, -1.5 yields 0.0, while 0.3 yields 0.3.
     */
    private static double resolveFireCooldownSeconds(GunSettings effectiveSettings) {
        final WeaponFireSettings fireSettings = effectiveSettings != null
                ? effectiveSettings.fire()
                : null;
        final Double cooldown = fireSettings != null ? fireSettings.cooldown() : null;
        return cooldown != null && cooldown > 0.0d ? cooldown : 0.0d;
    }
}
