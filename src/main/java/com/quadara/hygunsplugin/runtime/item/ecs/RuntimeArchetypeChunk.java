/*
 * Wraps the refs one store tick matched for a system so the system can address entities by index.
 * Component reads go to the live store, so they see changes made since matching, not a snapshot.
 */
package com.quadara.hygunsplugin.runtime.item.ecs;

import com.dalvania.core.runtime.item.RuntimeItemRef;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The item entities a system's query matched in one pass, addressed by index. */
public final class RuntimeArchetypeChunk<S> {
    private final RuntimeStore<S> store;
    private final List<RuntimeItemRef> refs;

    RuntimeArchetypeChunk(@Nonnull RuntimeStore<S> store, @Nonnull List<RuntimeItemRef> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    @Nonnull
    public RuntimeItemRef getReferenceTo(int index) {
        return refs.get(index);
    }

    @Nullable
    public <T> T getComponent(int index, @Nonnull RuntimeComponentType<S, T> type) {
        // Null when the entity was removed or lost the type after matching; an index outside
        // size() throws from List.get.
        return store.getComponent(refs.get(index), type);
    }
}
