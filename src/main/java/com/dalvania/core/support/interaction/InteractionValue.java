package com.dalvania.core.support.interaction;

import javax.annotation.Nullable;

/**
 * One config value of an interaction: its default until a codec sets it (to anything, null
 * included) or it is inherited from a parent asset.
 */
public final class InteractionValue<V> {
    @Nullable
    private V value;
    private boolean set;

    public InteractionValue(@Nullable V defaultValue) {
        this.value = defaultValue;
    }

    @Nullable
    public V get() {
        return value;
    }

    public void set(@Nullable V value) {
        this.value = value;
        this.set = true;
    }

    public boolean isSet() {
        return set;
    }
}
