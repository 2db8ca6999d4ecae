// Stand-in for the Hytale server API (not the real server): UI commands (documents, markup, property values) sent to a client.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import org.bson.BsonValue;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    /** type: append, appendInline, clear, setNull, set. */
    public record Command(String type, String selector, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public List<Command> getCommands() { return commands; }

    private UICommandBuilder add(String type, String selector, Object value) {
        commands.add(new Command(type, selector, value));
        return this;
    }

    public UICommandBuilder append(String documentPath) { return add("append", null, documentPath); }

    public UICommandBuilder append(String selector, String documentPath) { return add("append", selector, documentPath); }

    public UICommandBuilder appendInline(String selector, String markup) { return add("appendInline", selector, markup); }

    public UICommandBuilder clear(String selector) { return add("clear", selector, null); }

    public UICommandBuilder setNull(String selector) { return add("setNull", selector, null); }

    public UICommandBuilder set(String selector, String value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, boolean value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, int value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, float value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, double value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, Message value) { return add("set", selector, value); }

    public UICommandBuilder set(String selector, ItemGridSlot[] value) { return add("set", selector, value.clone()); }

    public UICommandBuilder setObject(String selector, Object value) { return add("set", selector, value); }

    private void setBsonValue(String selector, BsonValue value) { add("set", selector, value); }
}
