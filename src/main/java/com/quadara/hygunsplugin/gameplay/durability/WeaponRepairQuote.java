/*
 * Immutable repair price. The materials are held as an unmodifiable copy, the damage fraction is
 * clamped to 0..1, and the duration is clamped to non-negative.
 */
package com.quadara.hygunsplugin.gameplay.durability;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.util.List;

import javax.annotation.Nonnull;

public record WeaponRepairQuote(
	@Nonnull List<MaterialQuantity> materials,
	double damageFraction,
	float durationSeconds
) {
	public WeaponRepairQuote {
		materials = List.copyOf(materials);
		damageFraction = Math.max(0.0, Math.min(1.0, damageFraction));
		durationSeconds = Math.max(0.0f, durationSeconds);
	}
}
