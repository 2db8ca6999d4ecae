/*
 * Signals that zoom was turned off for a player and why. The command buffer may be null, so
 * handlers must be able to act without one.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record ZoomDisabledEvent(
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nonnull PlayerRef playerRef,
        @Nullable CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Reason reason
) implements Event {
    /**
     * The path that turned zoom off, which lets handlers treat, for example, a player leaving
     * differently from a toggle.
     */
    public enum Reason {
        TOGGLE,
        RESET,
        ATTACHMENT_BROKEN,
        ACTIVE_SLOT_CHANGED,
        PLAYER_LEFT,
        EXPLICIT
    }
}
