/*
 * Durability helpers for item stacks: whether a stack tracks durability, what one hit costs,
 * applying that cost, and whether a player's game mode exempts them from wear. A max durability of
 * exactly zero means the stack has no durability at all.
 */
package com.quadara.hygunsplugin.gameplay.durability;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ItemDurability {
	private ItemDurability() {}

	public static boolean hasDurability(@Nullable ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.getMaxDurability() != 0.0;
	}

	public static boolean isBroken(@Nullable ItemStack stack) {
		return hasDurability(stack) && stack.isBroken();
	}

	public static double lossOnHit(@Nullable ItemStack stack) {
		if (ItemStack.isEmpty(stack)) {
			return 0.0;
		}
		Item item = stack.getItem();
		// Negative configured losses are clamped to zero, so a hit never restores durability.
		return item != null ? Math.max(0.0, item.getDurabilityLossOnHit()) : 0.0;
	}

	@Nonnull
	public static ItemStack damageOnHit(@Nonnull ItemStack stack) {
		// Stacks at or below zero durability come back unchanged. Otherwise one hit subtracts the
		// loss, so durability 10.0 with a loss of 0.5 yields a stack at 9.5.
		if (!hasDurability(stack) || stack.getDurability() <= 0.0) {
			return stack;
		}
		double loss = lossOnHit(stack);
		return loss > 0.0 ? stack.withDurability(stack.getDurability() - loss) : stack;
	}

	public static boolean shouldConsumeDurability(@Nullable Player player) {
		// Only Creative is exempt, and an unknown (null) player still consumes durability.
		return player == null || player.getGameMode() != GameMode.Creative;
	}

	public static boolean shouldConsumeDurability(
		@Nullable CommandBuffer<EntityStore> commandBuffer,
		@Nullable Ref<EntityStore> playerEntityRef
	) {
		// A missing buffer or ref defaults to consuming durability.
		if (commandBuffer == null || playerEntityRef == null) {
			return true;
		}
		Player player = commandBuffer.getComponent(playerEntityRef, Player.getComponentType());
		return shouldConsumeDurability(player);
	}
}
