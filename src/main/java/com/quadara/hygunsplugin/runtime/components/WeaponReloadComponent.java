package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.component.Component;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeStore;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeComponentType;

import javax.annotation.Nullable;

/** A weapon's reload timer and what it loads when the timer runs out (wall-clock milliseconds). */
public final class WeaponReloadComponent implements Component<ItemRuntimeStore> {
    private boolean active;
    private long reloadDurationMs;
    private long readyAtMs;
    private int amount;
    @Nullable
    private String ammoItemId;

    public static RuntimeComponentType<ItemRuntimeStore, WeaponReloadComponent> getComponentType() {
        return ItemRuntimeEcs.WEAPON_RELOAD_TYPE;
    }

    public void start(long nowMs, long durationMs) {
        reloadDurationMs = Math.max(0L, durationMs);
        readyAtMs = nowMs + reloadDurationMs;
        active = true;
    }

    /** The rounds and the ammo item the running reload loads when it finishes. */
    public void setLoad(int amount, @Nullable String ammoItemId) {
        this.amount = Math.max(0, amount);
        this.ammoItemId = ammoItemId;
    }

    /** True once an active reload's timer has run out. */
    public boolean readyAt(long nowMs) {
        return active && nowMs >= readyAtMs;
    }

    public void finish() {
        active = false;
    }

    public void cancel() {
        active = false;
        amount = 0;
        ammoItemId = null;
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

    public int amount() {
        return amount;
    }

    @Nullable
    public String ammoItemId() {
        return ammoItemId;
    }

    @Override
    public WeaponReloadComponent clone() {
        WeaponReloadComponent copy = new WeaponReloadComponent();
        copy.active = active;
        copy.reloadDurationMs = reloadDurationMs;
        copy.readyAtMs = readyAtMs;
        copy.amount = amount;
        copy.ammoItemId = ammoItemId;
        return copy;
    }
}
