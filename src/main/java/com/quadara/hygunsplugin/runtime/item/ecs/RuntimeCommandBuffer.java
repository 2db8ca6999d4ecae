package com.quadara.hygunsplugin.runtime.item.ecs;

import com.dalvania.core.runtime.item.RuntimeItemRef;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Component adds and removes queued during a system's pass, applied to the store after it. */
public final class RuntimeCommandBuffer<S> {
    private final RuntimeStore<S> store;
    private final List<Consumer<RuntimeStore<S>>> pending = new ArrayList<>();

    RuntimeCommandBuffer(@Nonnull RuntimeStore<S> store) {
        this.store = store;
    }

    /** Reads the store as it is now; queued changes are not visible yet. */
    @Nullable
    public <T> T getComponent(@Nonnull RuntimeItemRef ref, @Nonnull RuntimeComponentType<S, T> type) {
        return store.getComponent(ref, type);
    }

    public <T> void putComponent(@Nonnull RuntimeItemRef ref, @Nonnull RuntimeComponentType<S, T> type, @Nonnull T component) {
        pending.add(s -> s.putComponent(ref, type, component));
    }

    public void removeComponent(@Nonnull RuntimeItemRef ref, @Nonnull RuntimeComponentType<S, ?> type) {
        pending.add(s -> s.removeComponent(ref, type));
    }

    void apply() {
        for (Consumer<RuntimeStore<S>> change : pending) {
            change.accept(store);
        }
        pending.clear();
    }
}
