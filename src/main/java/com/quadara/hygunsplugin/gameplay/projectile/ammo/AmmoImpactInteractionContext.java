/*
 * Holds what an ammo impact handler gets: the projectile, the hit point and hit block (either may
 * be null), the entity hit, the shooter, and the command buffer used to apply changes.
 */
package com.quadara.hygunsplugin.gameplay.projectile.ammo;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

public record AmmoImpactInteractionContext(
	@Nonnull Ref<EntityStore> projectileRef,
	@Nullable Vector3d impactPosition,
	@Nullable Vector3i blockPosition,
	@Nullable Ref<EntityStore> targetRef,
	@Nullable Ref<EntityStore> shooterRef,
	@Nonnull CommandBuffer<EntityStore> commandBuffer
) {}
