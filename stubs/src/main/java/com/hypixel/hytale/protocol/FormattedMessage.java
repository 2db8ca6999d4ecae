// Stand-in for the Hytale server API (not the real server): the wire form of a chat/UI message.
package com.hypixel.hytale.protocol;

import java.util.Map;
import java.util.TreeMap;

public class FormattedMessage {
    public String rawText;
    public String messageId;
    public FormattedMessage[] children;
    public Map<String, Object> params;
    public Map<String, FormattedMessage> messageParams;
    public String color;
    public Boolean bold;
    public Boolean italic;

    public FormattedMessage() {}

    public FormattedMessage(FormattedMessage other) {
        this.rawText = other.rawText;
        this.messageId = other.messageId;
        this.children = other.children != null ? other.children.clone() : null;
        this.params = other.params != null ? new TreeMap<>(other.params) : null;
        this.messageParams = other.messageParams != null ? new TreeMap<>(other.messageParams) : null;
        this.color = other.color;
        this.bold = other.bold;
        this.italic = other.italic;
    }
}
