// Stand-in for the Hytale server API (not the real server): key of a meta object kept in a MetaStore (identity key).
package com.hypixel.hytale.server.core.meta;

public final class MetaKey<T> {
    MetaKey() {
    }
}
