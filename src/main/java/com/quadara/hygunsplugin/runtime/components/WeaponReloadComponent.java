/*
 * Tracks one reload as an active flag plus a ready time fixed when it starts. readyAt turns true
 * once the clock reaches that time; finish and cancel only clear the flag, leaving the recorded
 * duration and ready time readable until the next start overwrites them.
 */
package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.component.Component;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeStore;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeComponentType;


/** A weapon's reload timer (wall-clock milliseconds). */
public final class WeaponReloadComponent implements Component<ItemRuntimeStore> {
    private boolean active;
    private long reloadDurationMs;
    private long readyAtMs;

    public static RuntimeComponentType<ItemRuntimeStore, WeaponReloadComponent> getComponentType() {
        return ItemRuntimeEcs.WEAPON_RELOAD_TYPE;
    }

    public void start(long nowMs, long durationMs) {
        // A negative duration is clamped to 0, so start(1000, -50) sets readyAtMs to 1000 and the
        // reload is ready at once.
        reloadDurationMs = Math.max(0L, durationMs);
        readyAtMs = nowMs + reloadDurationMs;
        active = true;
    }

    /** True once an active reload's timer has run out. */
    public boolean readyAt(long nowMs) {
        // The bound is inclusive: after start(1000, 500) this is false at 1499 and true at 1500;
        // it is always false when inactive.
        return active && nowMs >= readyAtMs;
    }

    public void finish() {
        active = false;
    }

    /**
     * Makes the same state change as finish.
     */
    public void cancel() {
        active = false;
    }

    public boolean active() {
        return active;
    }

    public long reloadDurationMs() {
        return reloadDurationMs;
    }

    public long readyAtMs() {
        return readyAtMs;
    }

    @Override
    public WeaponReloadComponent clone() {
        WeaponReloadComponent copy = new WeaponReloadComponent();
        copy.active = active;
        copy.reloadDurationMs = reloadDurationMs;
        copy.readyAtMs = readyAtMs;
        return copy;
    }
}
