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
 * A running interaction seen as a zoom toggle: the weapon context of the acting player or NPC.
 */
public final class ZoomInteractionContext {
    private final WeaponInteractionContext weapon;

    private ZoomInteractionContext(WeaponInteractionContext weapon) {
        this.weapon = weapon;
    }

    /** Null where WeaponInteractionContext.resolve is null. */
    @Nullable
    public static ZoomInteractionContext resolve(@Nullable InteractionContext context) {
        WeaponInteractionContext weapon = WeaponInteractionContext.resolve(context);
        return weapon != null ? new ZoomInteractionContext(weapon) : null;
    }

    /** Null when the acting entity is not a player. */
    @Nullable
    public Player player() {
        return weapon.player();
    }

    @Nullable
    public PlayerRef playerRef() {
        return weapon.playerRef();
    }

    @Nonnull
    public Ref<EntityStore> ref() {
        return weapon.ref();
    }

    @Nonnull
    public CommandBuffer<EntityStore> commandBuffer() {
        return weapon.commandBuffer();
    }

    @Nonnull
    public ItemStack heldItem() {
        return weapon.itemStack();
    }
}
