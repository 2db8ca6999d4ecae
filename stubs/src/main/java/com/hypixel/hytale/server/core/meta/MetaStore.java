// Stand-in for the Hytale server API (not the real server): meta objects of one owner, by key.
package com.hypixel.hytale.server.core.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetaStore {
    private final Map<MetaKey<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getIfPresentMetaObject(MetaKey<T> key) {
        return (T) values.get(key);
    }

    /** Putting null clears the entry. */
    public <T> void putMetaObject(MetaKey<T> key, T value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void copyFrom(MetaStore other) {
        values.putAll(other.values);
    }
}
