package com.quadara.hygunsplugin.ui.radial;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Click payload delivered to an item's callback when one radial segment is activated.
 *
 * <p>The menu always supplies the current player, segment index, item id, and payload.
 * {@code ref} and {@code store} may be {@code null} when the click was triggered
 * without them.
 *
 * @param <T> item payload type
 */
public record RadialMenuClick<T>(
    PlayerRef playerRef,
    Ref<EntityStore> ref,
    Store<EntityStore> store,
    int segment,
    T value,
    String id
) {
}
