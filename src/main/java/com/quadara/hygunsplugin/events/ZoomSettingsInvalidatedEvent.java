/*
 * Signals that a player's zoom settings must be recomputed. The command buffer may be null, so
 * handlers must cope without one.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record ZoomSettingsInvalidatedEvent(
        @Nonnull Ref<EntityStore> playerEntityRef,
        @Nonnull PlayerRef playerRef,
        @Nullable CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Reason reason
) implements Event {
    /**
     * What made the cached zoom settings stale: attachment, active slot or durability changes.
     */
    public enum Reason {
        ATTACHMENT_BROKEN,
        ATTACHMENT_CHANGED,
        ACTIVE_SLOT_CHANGED,
        DURABILITY_CHANGED
    }
}
