// Stand-in for the Hytale server API (not the real server): decoding context; may carry the parent asset to inherit from.
package com.hypixel.hytale.codec;

import javax.annotation.Nullable;

public class ExtraInfo {
    @Nullable
    private final Object parent;

    public ExtraInfo() {
        this(null);
    }

    public ExtraInfo(@Nullable Object parent) {
        this.parent = parent;
    }

    @Nullable
    public Object getParent() {
        return parent;
    }
}
