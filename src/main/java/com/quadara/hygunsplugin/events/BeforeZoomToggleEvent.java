/*
 * Holds the data for one zoom toggle as a cancellable event. The player's entity ref, player ref,
 * command buffer, item id, zoom settings and direction flag are fixed at construction. The
 * cancelled flag is the one value listeners can change, through setCancelled, and read back
 * through isCancelled.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.CancellableEvent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomManager;

import javax.annotation.Nonnull;

public final class BeforeZoomToggleEvent implements CancellableEvent {
    private final Ref<EntityStore> playerEntityRef;
    private final PlayerRef playerRef;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final String scopedItemId;
    private final ZoomManager.ZoomSettings settings;
    /**
     * Direction flag passed by the caller and kept as is; nothing in this class changes it.
     */
    private final boolean enabling;
    /**
     * Starts false by Java default, so an event that no listener touches reports not cancelled. It
     * is the only field that can change after construction.
     */
    private boolean cancelled;

    public BeforeZoomToggleEvent(
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull PlayerRef playerRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull String scopedItemId,
            @Nonnull ZoomManager.ZoomSettings settings,
            boolean enabling
    ) {
        this.playerEntityRef = playerEntityRef;
        this.playerRef = playerRef;
        this.commandBuffer = commandBuffer;
        this.scopedItemId = scopedItemId;
        this.settings = settings;
        this.enabling = enabling;
    }

    @Nonnull
    public Ref<EntityStore> playerEntityRef() {
        return playerEntityRef;
    }

    @Nonnull
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Nonnull
    public CommandBuffer<EntityStore> commandBuffer() {
        return commandBuffer;
    }

    @Nonnull
    public String scopedItemId() {
        return scopedItemId;
    }

    @Nonnull
    public ZoomManager.ZoomSettings settings() {
        return settings;
    }

    public boolean enabling() {
        return enabling;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
