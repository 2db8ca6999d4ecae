package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.component.Component;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeStore;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeComponentType;

/** The delay after a shot before the weapon may fire again (wall-clock milliseconds). */
public final class FireDelayComponent implements Component<ItemRuntimeStore> {
    private long durationMs;
    private long readyAtMs;

    public static RuntimeComponentType<ItemRuntimeStore, FireDelayComponent> getComponentType() {
        return ItemRuntimeEcs.FIRE_DELAY_TYPE;
    }

    public void setDelay(long nowMs, long durationMs) {
        this.durationMs = Math.max(0L, durationMs);
        this.readyAtMs = nowMs + this.durationMs;
    }

    /** True while the delay runs: from the shot up to, not including, readyAtMs. */
    public boolean blocksAt(long nowMs) {
        return nowMs < readyAtMs;
    }

    public long durationMs() {
        return durationMs;
    }

    public long readyAtMs() {
        return readyAtMs;
    }

    @Override
    public FireDelayComponent clone() {
        FireDelayComponent copy = new FireDelayComponent();
        copy.durationMs = durationMs;
        copy.readyAtMs = readyAtMs;
        return copy;
    }
}
