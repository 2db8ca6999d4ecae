// Stand-in for the Hytale server API (not the real server): a chunk of matching entities (here always one entity, index 0).
package com.hypixel.hytale.component;

public final class ArchetypeChunk<E> {
    private final Store<E> store;
    private final Ref<E> ref;

    public ArchetypeChunk(Store<E> store, Ref<E> ref) {
        this.store = store;
        this.ref = ref;
    }

    public int size() { return 1; }

    public Ref<E> getReferenceTo(int index) { return ref; }

    public <T> T getComponent(int index, ComponentType<E, T> type) { return store.getComponent(ref, type); }
}
