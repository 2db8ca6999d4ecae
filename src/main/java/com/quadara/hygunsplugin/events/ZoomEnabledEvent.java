/*
 * Signals that zoom was turned on for a player and passes along the new zoom state. Unlike the
 * disabled event, it always carries a command buffer.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.runtime.components.ZoomStateComponent;

import javax.annotation.Nonnull;

public record ZoomEnabledEvent(
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nonnull PlayerRef playerRef,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull ZoomStateComponent zoomState
) implements Event {
}
