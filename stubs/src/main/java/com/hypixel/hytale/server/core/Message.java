// Stand-in for the Hytale server API (not the real server): a mutable message; a view over its FormattedMessage.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class Message {
    private final FormattedMessage message;
    private final List<Message> children = new ArrayList<>();

    public Message(FormattedMessage message) {
        this.message = message;
        if (message.children != null) for (FormattedMessage c : message.children) children.add(new Message(c));
    }

    public static Message empty() { return new Message(new FormattedMessage()); }

    public static Message raw(String text) {
        Message m = empty();
        m.message.rawText = text;
        return m;
    }

    public static Message translation(String key) {
        Message m = empty();
        m.message.messageId = key;
        return m;
    }

    public Message insert(String text) { return insert(raw(text)); }

    public Message insert(Message child) {
        children.add(child);
        FormattedMessage[] old = message.children == null ? new FormattedMessage[0] : message.children;
        FormattedMessage[] next = java.util.Arrays.copyOf(old, old.length + 1);
        next[old.length] = child.message;
        message.children = next;
        return this;
    }

    public Message color(String color) {
        message.color = color;
        return this;
    }

    public Message param(String key, String value) { return putParam(key, value); }

    public Message param(String key, int value) { return putParam(key, value); }

    public Message param(String key, Message value) {
        if (message.messageParams == null) message.messageParams = new TreeMap<>();
        message.messageParams.put(key, value.message);
        return this;
    }

    private Message putParam(String key, Object value) {
        if (message.params == null) message.params = new TreeMap<>();
        message.params.put(key, value);
        return this;
    }

    public List<Message> getChildren() { return Collections.unmodifiableList(children); }

    public FormattedMessage getFormattedMessage() { return message; }

    @Override
    public String toString() { return standin.MessageText.render(this); }
}
