// Stand-in for the Hytale server API (not the real server): server event listeners of one plug-in.
package com.hypixel.hytale.server.core.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistry {
    private record Listener(Class<?> type, Consumer<Object> handler) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void register(Class<E> type, Consumer<? super E> handler) {
        listeners.add(new Listener(type, (Consumer<Object>) handler));
    }

    /** Delivers the event to every listener of its class, in registration order. */
    public void dispatch(Object event) {
        for (Listener l : listeners) if (l.type().isInstance(event)) l.handler().accept(event);
    }

    public void clear() { listeners.clear(); }
}
