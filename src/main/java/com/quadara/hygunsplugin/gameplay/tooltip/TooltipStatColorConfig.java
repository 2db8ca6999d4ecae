/*
 * Holds a fixed table saying, for each listed numeric weapon field, whether a rise or a fall in
 * its value is the favourable direction, filled once in a static block. mode looks up one field
 * and falls back to NEUTRAL; modes hands out an unmodifiable copy of the whole table.
 */
package com.quadara.hygunsplugin.gameplay.tooltip;

import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier.NumericField;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Code-level defaults for colored delta values in gun tooltips.
 */
public final class TooltipStatColorConfig {

	/**
	 * Private and never returned directly, so the defaults set in the static block cannot be
	 * changed after class initialization.
	 */
	private static final EnumMap<NumericField, DeltaColorMode> MODES =
			new EnumMap<>(NumericField.class);

	static {
		MODES.put(NumericField.AMMO_CAPACITY, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.AMMO_RELOAD_AMOUNT, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.AMMO_RELOAD_TIME, DeltaColorMode.LOWER_IS_BETTER);
		MODES.put(NumericField.FIRE_COOLDOWN, DeltaColorMode.LOWER_IS_BETTER);
		MODES.put(NumericField.PROJECTILE_SPREAD, DeltaColorMode.LOWER_IS_BETTER);
		MODES.put(NumericField.PROJECTILE_COUNT, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.PROJECTILE_DAMAGE, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.AUTO_GUIDANCE_CONE, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.AUTO_GUIDANCE_MAX_DISTANCE, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.AUTO_GUIDANCE_TURN_RATE, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.WALL_PENETRATION_BLOCKS, DeltaColorMode.HIGHER_IS_BETTER);
		MODES.put(NumericField.WALL_PENETRATION_DAMAGE_REDUCTION, DeltaColorMode.LOWER_IS_BETTER);
		MODES.put(NumericField.WALL_PENETRATION_DAMAGE_DISTANCE, DeltaColorMode.HIGHER_IS_BETTER);
	}

	private TooltipStatColorConfig() { }

	@Nonnull
	public static DeltaColorMode mode(@Nonnull NumericField field) {
		// Any NumericField constant not put in MODES maps to NEUTRAL, never null.
		return MODES.getOrDefault(field, DeltaColorMode.NEUTRAL);
	}

	@Nonnull
	public static Map<NumericField, DeltaColorMode> modes() {
		// Map.copyOf gives an unmodifiable copy on each call, so callers may keep it but cannot
		// write through it.
		return Map.copyOf(MODES);
	}

	public enum DeltaColorMode {

		HIGHER_IS_BETTER,

		LOWER_IS_BETTER,

		NEUTRAL
	}
}
