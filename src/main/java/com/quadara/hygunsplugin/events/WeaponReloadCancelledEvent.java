/*
 * Reports a cancelled reload, with the cancel reason from ReloadManager and whatever player and
 * weapon details the caller had.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every field except the reason is nullable, including the player UUID, so listeners cannot assume
 * any identity is present.
 */
public record WeaponReloadCancelledEvent(
        @Nullable UUID playerUuid,
        @Nullable PlayerRef playerRef,
        @Nullable Player player,
        @Nullable ItemStack weaponStack,
        @Nullable RuntimeItemRef weaponRuntimeRef,
        @Nonnull ReloadManager.CancelReason reason
) implements Event { }
