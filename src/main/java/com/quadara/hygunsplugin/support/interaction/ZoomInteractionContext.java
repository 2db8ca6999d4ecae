package com.quadara.hygunsplugin.support.interaction;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A running interaction seen as a zoom toggle: the acting entity, its command buffer, the held item
 * and, for a player, its Player and PlayerRef components.
 */
public final class ZoomInteractionContext {
    private final InteractionContext interactionContext;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> ref;
    private final ItemStack heldItem;
    @Nullable
    private final Player player;
    @Nullable
    private final PlayerRef playerRef;

    private ZoomInteractionContext(InteractionContext interactionContext, CommandBuffer<EntityStore> commandBuffer,
                                   Ref<EntityStore> ref, ItemStack heldItem, @Nullable Player player,
                                   @Nullable PlayerRef playerRef) {
        this.interactionContext = interactionContext;
        this.commandBuffer = commandBuffer;
        this.ref = ref;
        this.heldItem = heldItem;
        this.player = player;
        this.playerRef = playerRef;
    }

    /** Null without a command buffer, a valid acting entity or a held item. */
    @Nullable
    public static ZoomInteractionContext resolve(@Nullable InteractionContext context) {
        if (context == null) {
            return null;
        }
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        ItemStack held = context.getHeldItem();
        if (commandBuffer == null || ref == null || !ref.isValid() || ItemStack.isEmpty(held)) {
            return null;
        }
        return new ZoomInteractionContext(context, commandBuffer, ref, held,
                commandBuffer.getComponent(ref, Player.getComponentType()),
                commandBuffer.getComponent(ref, PlayerRef.getComponentType()));
    }

    /** Null when the acting entity is not a player. */
    @Nullable
    public Player player() {
        return player;
    }

    @Nullable
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Nonnull
    public Ref<EntityStore> ref() {
        return ref;
    }

    @Nonnull
    public CommandBuffer<EntityStore> commandBuffer() {
        return commandBuffer;
    }

    @Nonnull
    public ItemStack heldItem() {
        return heldItem;
    }

    @Nonnull
    public InteractionContext interactionContext() {
        return interactionContext;
    }
}
