/*
 * Handlers are chosen by interaction id through supports, then run with their JSON definition and
 * the impact context.
 */
package com.quadara.hygunsplugin.gameplay.projectile.ammo;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

public interface AmmoImpactInteractionHandler {

	boolean supports(@Nonnull String interactionId);

	void execute(
		@Nonnull JsonObject definition,
		@Nonnull AmmoImpactInteractionContext context
	);
}
