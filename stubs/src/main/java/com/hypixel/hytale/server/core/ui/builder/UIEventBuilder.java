// Stand-in for the Hytale server API (not the real server): UI event bindings sent with a page.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

public class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {}

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data, locksInterface));
        return this;
    }

    public List<Binding> getBindings() { return bindings; }
}
