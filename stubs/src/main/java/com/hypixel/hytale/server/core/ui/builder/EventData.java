// Stand-in for the Hytale server API (not the real server): the data a client sends back for a bound UI event.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> data = new LinkedHashMap<>();

    public EventData append(String key, String value) {
        data.put(key, value);
        return this;
    }

    public Map<String, String> getData() { return data; }
}
