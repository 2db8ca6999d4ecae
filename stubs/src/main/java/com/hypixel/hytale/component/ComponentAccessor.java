// Stand-in for the Hytale server API (not the real server): read/write access to entity components.
package com.hypixel.hytale.component;

public interface ComponentAccessor<E> {
    <T> T getComponent(Ref<E> ref, ComponentType<E, T> type);

    <T> void putComponent(Ref<E> ref, ComponentType<E, T> type, T component);

    <T> T ensureAndGetComponent(Ref<E> ref, ComponentType<E, T> type);

    boolean tryRemoveComponent(Ref<E> ref, ComponentType<E, ?> type);

    E getExternalData();

    <Ev> void invoke(Ref<E> ref, Ev event);
}
