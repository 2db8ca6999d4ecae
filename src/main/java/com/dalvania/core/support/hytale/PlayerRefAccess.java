/*
 * Looks up a player's PlayerRef component through a command buffer, returning it only when the
 * entity reference, the buffer and the component all pass their checks.
 */
package com.dalvania.core.support.hytale;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public final class PlayerRefAccess {
    private PlayerRefAccess() {
    }

    /**
     * The entity's PlayerRef component, only when the entity and the player connection are valid.
     */
    @Nullable
    public static PlayerRef getValid(@Nullable Ref<EntityStore> ref, @Nullable CommandBuffer<EntityStore> commandBuffer) {
        // The reference is checked first, so an invalid ref is never handed to the buffer lookup.
        if (ref == null || !ref.isValid() || commandBuffer == null) {
            return null;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        return playerRef != null && playerRef.isValid() ? playerRef : null;
    }
}
