// Stand-in for the Hytale server API (not the real server): an entity handle; one per entity, invalid once the entity is removed.
package com.hypixel.hytale.component;

public final class Ref<E> {
    private final Store<E> store;
    volatile boolean valid = true;

    Ref(Store<E> store) { this.store = store; }

    public Store<E> getStore() { return store; }

    public boolean isValid() { return valid; }
}
