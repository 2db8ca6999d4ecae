// Stand-in for the Hytale server API (not the real server): changes to a store; the stand-in applies each one at once.
package com.hypixel.hytale.component;

public class CommandBuffer<E> implements ComponentAccessor<E> {
    private final Store<E> store;

    public CommandBuffer(Store<E> store) { this.store = store; }

    public Store<E> getStore() { return store; }

    @Override
    public <T> T getComponent(Ref<E> ref, ComponentType<E, T> type) { return store.getComponent(ref, type); }

    @Override
    public <T> void putComponent(Ref<E> ref, ComponentType<E, T> type, T component) { store.putComponent(ref, type, component); }

    public <T> void addComponent(Ref<E> ref, ComponentType<E, T> type, T component) { store.addComponent(ref, type, component); }

    public void removeComponent(Ref<E> ref, ComponentType<E, ?> type) { store.removeComponent(ref, type); }

    @Override
    public <T> T ensureAndGetComponent(Ref<E> ref, ComponentType<E, T> type) { return store.ensureAndGetComponent(ref, type); }

    @Override
    public boolean tryRemoveComponent(Ref<E> ref, ComponentType<E, ?> type) { return store.tryRemoveComponent(ref, type); }

    public Ref<E> addEntity(Holder<E> holder) { return store.addEntity(holder); }

    public Holder<E> removeEntity(Ref<E> ref) { return store.removeEntity(ref); }

    @Override
    public E getExternalData() { return store.getExternalData(); }

    @Override
    public <Ev> void invoke(Ref<E> ref, Ev event) { store.invoke(ref, event); }
}
