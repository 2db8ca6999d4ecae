// Stand-in for the Hytale server API (not the real server): an ability an item casts, naming the root interaction of the cast.
package com.hypixel.hytale.server.core.asset.type.item.config;

import javax.annotation.Nullable;

public class CoreItemAbility {
    @Nullable
    private final String castRootId;

    public CoreItemAbility(@Nullable String castRootId) {
        this.castRootId = castRootId;
    }

    @Nullable
    public String getCastRootId() {
        return castRootId;
    }
}
