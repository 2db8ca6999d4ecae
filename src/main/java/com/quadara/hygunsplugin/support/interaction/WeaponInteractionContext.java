package com.quadara.hygunsplugin.support.interaction;

import com.dalvania.core.support.hytale.HeldItemSync;
import com.dalvania.core.support.hytale.ItemStackUtils;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A running interaction seen as weapon use: the acting entity (a player or an NPC), its command
 * buffer and the held weapon stack, kept current as the ensure calls re-stamp it.
 */
public final class WeaponInteractionContext {
    private final InteractionContext interactionContext;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> ref;
    @Nullable
    private final Player player;
    @Nullable
    private final PlayerRef playerRef;
    private ItemStack itemStack;

    private WeaponInteractionContext(InteractionContext interactionContext, CommandBuffer<EntityStore> commandBuffer,
                                     Ref<EntityStore> ref, @Nullable Player player, @Nullable PlayerRef playerRef,
                                     ItemStack itemStack) {
        this.interactionContext = interactionContext;
        this.commandBuffer = commandBuffer;
        this.ref = ref;
        this.player = player;
        this.playerRef = playerRef;
        this.itemStack = itemStack;
    }

    /** Null without a command buffer, an acting entity or a held item, or when the entity is neither a player nor an NPC. */
    @Nullable
    public static WeaponInteractionContext resolve(@Nullable InteractionContext context) {
        if (context == null) {
            return null;
        }
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        ItemStack held = context.getHeldItem();
        if (commandBuffer == null || ref == null || !ref.isValid() || ItemStack.isEmpty(held)) {
            return null;
        }
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player != null) {
            PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
            return new WeaponInteractionContext(context, commandBuffer, ref, player, playerRef, held);
        }
        if (commandBuffer.getComponent(ref, NPCEntity.getComponentType()) != null) {
            return new WeaponInteractionContext(context, commandBuffer, ref, null, null, held);
        }
        return null;
    }

    public boolean isPlayer() {
        return player != null;
    }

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
    public InteractionContext interactionContext() {
        return interactionContext;
    }

    /** The held stack as it is now, after any re-stamp by the ensure calls. */
    @Nonnull
    public ItemStack itemStack() {
        return itemStack;
    }

    /** Tracks the held weapon; a re-stamped stack is written back to the held slot and kept. */
    @Nonnull
    public ItemStack ensureTrackedHeldWeapon() {
        EntityStore entityStore = commandBuffer.getExternalData();
        World world = entityStore != null ? entityStore.getWorld() : null;
        keepHeld(ItemRuntimeEcs.ensureTracked(itemStack, world != null ? world.getName() : null).stack());
        return itemStack;
    }

    /** The held weapon's ammo state, seeded if needed; a re-stamped stack is written back to the held slot. */
    @Nonnull
    public RuntimeWeaponStateAccess.AmmoState ensureAmmoForReloadApply(int maxAmmo) {
        RuntimeWeaponStateAccess.AmmoState state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(itemStack, maxAmmo);
        keepHeld(state.stack());
        return state;
    }

    private void keepHeld(ItemStack updated) {
        if (ItemStackUtils.changed(itemStack, updated)) {
            HeldItemSync.updateHeldItemRaw(interactionContext, itemStack, updated);
        }
        itemStack = updated;
    }
}
