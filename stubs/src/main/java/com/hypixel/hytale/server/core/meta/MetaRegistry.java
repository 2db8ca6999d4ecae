// Stand-in for the Hytale server API (not the real server): registry of meta keys for one owner type. The stand-in never computes defaults:
// getIfPresentMetaObject gives only what was put.
package com.hypixel.hytale.server.core.meta;

import java.util.function.Function;

public final class MetaRegistry<C> {
    public <T> MetaKey<T> registerMetaObject(Function<C, T> defaultValue) {
        return new MetaKey<>();
    }
}
