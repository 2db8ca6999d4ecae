// Stand-in for the Hytale server API (not the real server): a window opened with a page; close callbacks fire once when it closes.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class Window {
    private final List<Consumer<WindowCloseEvent>> closeListeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public void registerCloseEvent(Consumer<WindowCloseEvent> listener) { closeListeners.add(listener); }

    public JsonObject getData() { return new JsonObject(); }

    public void close() {
        if (closed) return;
        closed = true;
        for (Consumer<WindowCloseEvent> l : closeListeners) l.accept(new WindowCloseEvent(this));
    }
}
