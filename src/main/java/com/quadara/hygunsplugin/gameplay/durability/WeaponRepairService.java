/*
 * Prices and performs weapon repairs. quote takes the first recipe of the weapon's base item that
 * has usable inputs. It charges the lost share of durability as a share of the recipe's total
 * input units, rounded up with a minimum of one, picks the exact units deterministically, and
 * scales the recipe time the same way. complete re-checks the weapon and removes the quoted
 * materials before restoring full durability. If the slot write then fails, it refunds the removed
 * items.
 */
package com.quadara.hygunsplugin.gameplay.durability;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MaterialSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MaterialTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.registry.GunRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WeaponRepairService {
	public enum CompletionResult {
		SUCCESS,
		MISSING_MATERIALS,
		WEAPON_CHANGED
	}

	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
	private static final float DEFAULT_REPAIR_DURATION_SECONDS = 3.0f;
	private static final float MIN_REPAIR_DURATION_SECONDS = 0.25f;
	/**
	 * Subtracted before ceil so a product that lands a hair above a whole number through
	 * floating-point error is not charged an extra unit.
	 */
	private static final double ROUNDING_EPSILON = 1.0e-9;

	private WeaponRepairService() {}

	@Nonnull
	public static Optional<WeaponRepairQuote> quote(@Nullable ItemStack weapon) {
		if (!isDamagedWeapon(weapon)) {
			return Optional.empty();
		}
		ItemStack damagedWeapon = Objects.requireNonNull(weapon);
		CraftingRecipe recipe = repairRecipe(damagedWeapon);
		if (recipe == null) {
			return Optional.empty();
		}
		List<RecipeInput> inputs = recipeInputs(recipe);
		int totalUnits = inputs.stream()
			.mapToInt(input -> input.material().getQuantity())
			.sum();
		if (totalUnits <= 0) {
			return Optional.empty();
		}

		double damageFraction = damageFraction(damagedWeapon);
		// With 8 total units and 30% damage, 8 * 0.3 = 2.4 rounds up to 3 units. At 1% damage the
		// cost is still 1 unit, and the cost never exceeds the full recipe.
		int requiredUnits = Math.min(
			totalUnits,
			Math.max(1, (int) Math.ceil((totalUnits * damageFraction) - ROUNDING_EPSILON))
		);
		List<MaterialQuantity> materials = scaledMaterials(damagedWeapon, inputs, requiredUnits);
		if (materials.isEmpty()) {
			return Optional.empty();
		}

		float baseDuration = recipe.getTimeSeconds() > 0.0f
			? recipe.getTimeSeconds()
			: DEFAULT_REPAIR_DURATION_SECONDS;
		// The duration scales with damage but never drops below 0.25 s; the 3 s default at 30%
		// damage gives 0.9 s.
		float duration = Math.max(MIN_REPAIR_DURATION_SECONDS, (float) (baseDuration * damageFraction));
		return Optional.of(new WeaponRepairQuote(materials, damageFraction, duration));
	}

	public static boolean isDamagedWeapon(@Nullable ItemStack stack) {
		// Qualifies only items GunRegistry has settings for, that are breakable, have a positive
		// max and have lost some durability.
		if (ItemStack.isEmpty(stack) || stack.isUnbreakable() || GunRegistry.getSettings(stack) == null) {
			return false;
		}
		double maxDurability = stack.getMaxDurability();
		return maxDurability > 0.0 && stack.getDurability() < maxDurability;
	}

	public static boolean hasMaterials(@Nullable ItemContainer inventory, @Nonnull WeaponRepairQuote quote) {
		return inventory != null && inventory.canRemoveMaterials(quote.materials(), true, true);
	}

	public static int availableMaterialCount(
		@Nullable ItemContainer inventory,
		@Nonnull MaterialQuantity material
	) {
		// Negative counts from the container are reported as zero.
		return inventory != null ? Math.max(0, inventory.countRemovableMaterial(material, true)) : 0;
	}

	@Nonnull
	public static CompletionResult complete(
		@Nonnull Store<EntityStore> store,
		@Nonnull Ref<EntityStore> playerRef,
		@Nonnull ItemContainer repairSlot,
		short slot,
		@Nonnull ItemContainer materialInventory,
		@Nonnull ItemStack expectedWeapon,
		@Nonnull WeaponRepairQuote quote
	) {
		ItemStack current = repairSlot.getItemStack(slot);
		// Re-checked at commit time because the slot may have changed during the timed repair; a
		// weapon already at full durability is also rejected.
		if (ItemStack.isEmpty(current) || !current.equals(expectedWeapon) || !isDamagedWeapon(current)) {
			return CompletionResult.WEAPON_CHANGED;
		}
		// Checked before removing anything, so a shortfall leaves the inventory as it was.
		if (!hasMaterials(materialInventory, quote)) {
			return CompletionResult.MISSING_MATERIALS;
		}

		ListTransaction<MaterialTransaction> removal = materialInventory.removeMaterials(
			quote.materials(),
			true,
			true,
			true
		);
		if (!removal.succeeded()) {
			return CompletionResult.MISSING_MATERIALS;
		}

		// The weapon is always restored to full durability, whatever fraction was priced.
		ItemStack repaired = current.withDurability(current.getMaxDurability());
		if (repairSlot.replaceItemStackInSlot(slot, current, repaired).succeeded()) {
			return CompletionResult.SUCCESS;
		}

		// The slot write failed, so the taken items go back via addOrDropItemStacks and the result
		// is WEAPON_CHANGED; a refund that cannot complete is only logged.
		List<ItemStack> removedItems = removedItems(removal);
		if (!removedItems.isEmpty() && !SimpleItemContainer.addOrDropItemStacks(
			store,
			playerRef,
			materialInventory,
			removedItems
		)) {
			LOGGER.atSevere().log("Could not fully refund materials after a failed weapon repair commit.");
		}
		return CompletionResult.WEAPON_CHANGED;
	}

	/**
	 * Returns the lost share of max durability, with the current value clamped into 0..max; max
	 * 200 at durability 150 gives 0.25. Callers pass only damaged weapons, so max is positive.
	 */
	private static double damageFraction(ItemStack weapon) {
		double maximum = weapon.getMaxDurability();
		double current = Math.max(0.0, Math.min(maximum, weapon.getDurability()));
		return (maximum - current) / maximum;
	}

	@Nullable
	private static CraftingRecipe repairRecipe(ItemStack weapon) {
		// Prefers the item resolved by ItemStateIdResolver and falls back to the stack's own item
		// when that id is missing or unknown to the asset map.
		String originalItemId = ItemStateIdResolver.originalItemId(weapon);
		Item item = originalItemId != null
			? Item.getAssetMap().getAsset(originalItemId)
			: null;
		if (item == null) {
			item = weapon.getItem();
		}
		List<CraftingRecipe> recipes = new ArrayList<>(1);
		item.collectRecipesToGenerate(recipes);
		// The first recipe with at least one usable input wins, in the order
		// collectRecipesToGenerate fills the list.
		for (CraftingRecipe recipe : recipes) {
			if (!recipeInputs(recipe).isEmpty()) {
				return recipe;
			}
		}
		return null;
	}

	@Nonnull
	private static List<RecipeInput> recipeInputs(CraftingRecipe recipe) {
		if (recipe == null || recipe.getInput() == null || recipe.getInput().length == 0) {
			return List.of();
		}
		List<RecipeInput> inputs = new ArrayList<>(recipe.getInput().length);
		for (int index = 0; index < recipe.getInput().length; index++) {
			MaterialQuantity material = recipe.getInput()[index];
			// Null, non-positive and unidentifiable inputs are dropped. Each kept input remembers
			// its original array index, which feeds the selection seed.
			if (material == null || material.getQuantity() <= 0 || !isResolvable(material)) {
				continue;
			}
			inputs.add(new RecipeInput(index, material));
		}
		return inputs;
	}

	/**
	 * An input is usable if it names an item or resource type, or has a non-negative tag index.
	 */
	private static boolean isResolvable(MaterialQuantity material) {
		return hasText(material.getItemId())
			|| hasText(material.getResourceTypeId())
			|| material.getTagIndex() >= 0;
	}

	@Nonnull
	private static List<MaterialQuantity> scaledMaterials(
		ItemStack weapon,
		List<RecipeInput> inputs,
		int requiredUnits
	) {
		// Each unit of each input gets an evenly spaced position within its input, for example
		// 0.25 and 0.75 for A×2 and 0.125, 0.375, 0.625 and 0.875 for B×4. Sorting every unit by
		// position and taking the first requiredUnits spreads the charge proportionally. With 3
		// units required, that picks B, A and B, so the quote is A×1 and B×2. Ties are broken by
		// hashes seeded from the base id, material and index, so the same weapon and recipe always
		// pick the same units.
		long seed = stableHash(ItemStateIdResolver.originalItemId(weapon));
		List<MaterialUnit> units = new ArrayList<>();
		for (RecipeInput input : inputs) {
			int quantity = input.material().getQuantity();
			long materialSeed = mix64(seed ^ stableHash(materialKey(input.material())) ^ input.index());
			for (int unit = 0; unit < quantity; unit++) {
				double position = (unit + 0.5) / quantity;
				units.add(new MaterialUnit(input, position, mix64(materialSeed ^ unit)));
			}
		}
		units.sort(Comparator
			.comparingDouble(MaterialUnit::position)
			.thenComparing((left, right) -> Long.compareUnsigned(left.tieBreaker(), right.tieBreaker())));

		int[] selected = new int[inputs.size()];
		for (int index = 0; index < Math.min(requiredUnits, units.size()); index++) {
			RecipeInput input = units.get(index).input();
			// Input indices are distinct, so record equality finds the unit's own input.
			int inputPosition = inputs.indexOf(input);
			if (inputPosition >= 0) {
				selected[inputPosition]++;
			}
		}

		List<MaterialQuantity> result = new ArrayList<>(inputs.size());
		for (int index = 0; index < inputs.size(); index++) {
			// Inputs with no selected units are left out of the quote.
			if (selected[index] > 0) {
				result.add(inputs.get(index).material().clone(selected[index]));
			}
		}
		return result;
	}

	@Nonnull
	private static List<ItemStack> removedItems(ListTransaction<MaterialTransaction> transaction) {
		List<ItemStack> removed = new ArrayList<>();
		// The non-empty outputs of each slot transaction are the items taken, gathered here for
		// refunding.
		for (MaterialTransaction materialTransaction : transaction.getList()) {
			for (MaterialSlotTransaction slotTransaction : materialTransaction.getList()) {
				ItemStack output = slotTransaction.getOutput();
				if (!ItemStack.isEmpty(output)) {
					removed.add(output);
				}
			}
		}
		return removed;
	}

	private static String materialKey(MaterialQuantity material) {
		// Exclusion ids are sorted so the key, and its hash, do not depend on list order.
		String exclusions = material.getExcludedItemIds() == null
			? "[]"
			: material.getExcludedItemIds().stream().sorted().toList().toString();
		return material.getItemId()
			+ "|"
			+ material.getResourceTypeId()
			+ "|"
			+ material.getTagIndex()
			+ "|"
			+ material.getMetadata()
			+ "|"
			+ exclusions;
	}

	/**
	 * Hashes the UTF-8 bytes with a fixed start value and multiplier, so the result depends only
	 * on the text; null hashes to the start value.
	 */
	private static long stableHash(@Nullable String value) {
		long hash = 0xcbf29ce484222325L;
		if (value == null) {
			return hash;
		}
		for (byte character : value.getBytes(StandardCharsets.UTF_8)) {
			hash ^= character & 0xffL;
			hash *= 0x100000001b3L;
		}
		return hash;
	}

	/**
	 * Xor-shifts and multiplies scramble the bits so nearby inputs, such as consecutive unit
	 * numbers, give unrelated tie-breakers.
	 */
	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

	private static boolean hasText(@Nullable String value) {
		return value != null && !value.isBlank();
	}

	private record RecipeInput(int index, @Nonnull MaterialQuantity material) {}

	/**
	 * Units are ordered by position, and equal positions are ordered by tieBreaker compared as
	 * unsigned.
	 */
	private record MaterialUnit(@Nonnull RecipeInput input, double position, long tieBreaker) {}
}
