/*
 * Exposes ammo lookups by delegating to AmmoRegistry, so callers read whatever map its latest load
 * published; a null item id yields null.
 */
package com.quadara.hygunsplugin.content.ammo;

import com.quadara.hygunsplugin.content.registry.AmmoRegistry;

import javax.annotation.Nullable;

/** Read-only access to the loaded ammo definitions. */
public final class AmmoContentApi {
    private AmmoContentApi() {
    }

    @Nullable
    public static AmmoDefinition getAmmo(@Nullable String itemId) {
        return AmmoRegistry.getAmmo(itemId);
    }
}
