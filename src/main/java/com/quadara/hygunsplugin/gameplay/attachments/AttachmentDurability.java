/*
 * Applies per-shot wear to attachments stored in a weapon's embedded container, and tracks a
 * metadata marker on attachments that have just broken. damageInstalledAttachments decodes the
 * container from the weapon's metadata and damages each registered attachment that has durability
 * left. It rebuilds the weapon only if a slot changed, and reports each damaged slot. An
 * attachment that breaks on this hit and has fire sound settings receives the marker.
 * isFinalFireSoundPending reads the marker, and clearFinalFireSoundMarkers strips it from every
 * slot through the same decode-and-rebuild path. Both hand a weapon stack back to the caller
 * rather than storing it.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.dalvania.core.support.hytale.ItemStackUtils;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.gameplay.durability.ItemDurability;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public final class AttachmentDurability {

	/**
	 * Metadata key for the marker, namespaced through the plugin's key helper.
	 */
	private static final String FINAL_FIRE_SOUND_MARKER = HygunsPluginMain.key("AttachmentFinalFireSound");

	private AttachmentDurability() {
	}

	public static boolean hasDurability(@Nullable ItemStack stack) {
		return ItemDurability.hasDurability(stack);
	}

	public static boolean isBroken(@Nullable ItemStack stack) {
		return ItemDurability.isBroken(stack);
	}

	public static boolean isFinalFireSoundPending(@Nullable ItemStack stack) {
		BsonDocument metadata = ItemStackUtils.getMetadataDocument(stack);
		BsonValue marker = metadata != null ? metadata.get(FINAL_FIRE_SOUND_MARKER) : null;
		// Only a boolean true value counts as pending.
		return marker != null && marker.isBoolean() && marker.asBoolean().getValue();
	}

	@Nonnull
	public static ItemStack clearFinalFireSoundMarkers(@Nonnull ItemStack weapon) {
		if (ItemStack.isEmpty(weapon)) {
			return weapon;
		}

		BsonDocument metadata = weapon.getMetadata();
		BsonDocument weaponContainer = metadata != null
				? ItemStackItemContainer.CONTAINER_CODEC.getOrNull(metadata, EmptyExtraInfo.EMPTY)
				: null;
		if (weaponContainer == null) {
			return weapon;
		}

		Short capacityValue = ItemStackItemContainer.CAPACITY_CODEC.getOrNull(weaponContainer, EmptyExtraInfo.EMPTY);
		if (capacityValue == null || capacityValue <= 0) {
			return weapon;
		}

		ItemStack[] items = ItemStackItemContainer.ITEMS_CODEC.getOrNull(weaponContainer, EmptyExtraInfo.EMPTY);
		if (items == null) {
			return weapon;
		}

		short capacity = capacityValue;
		ItemStack[] updatedItems = new ItemStack[capacity];
		boolean changed = false;
		for (short slot = 0; slot < capacity; slot++) {
			// Slots beyond the decoded items array are treated as empty.
			ItemStack original = slot < items.length ? items[slot] : null;
			ItemStack updated = clearFinalFireSoundMarker(original);
			updatedItems[slot] = updated;
			if (!Objects.equals(updated, original)) {
				changed = true;
			}
		}

		if (!changed) {
			return weapon;
		}

		ItemStack updatedWeapon = ItemStackUtils.withEmbeddedInventory(weapon, capacity, updatedItems);
		// Keeps the original weapon if the rebuild yields null.
		return updatedWeapon != null ? updatedWeapon : weapon;
	}

	@Nonnull
	public static DamageResult damageInstalledAttachments(@Nonnull ItemStack weapon) {
		// Durability loss is enabled by default.
		return damageInstalledAttachments(weapon, true);
	}

	@Nonnull
	public static DamageResult damageInstalledAttachments(@Nonnull ItemStack weapon, boolean durabilityLossEnabled) {
		// When loss is disabled, the weapon is returned untouched with no changes reported.
		if (!durabilityLossEnabled) {
			return DamageResult.unchanged(weapon);
		}
		if (ItemStack.isEmpty(weapon)) {
			return DamageResult.unchanged(weapon);
		}

		BsonDocument metadata = weapon.getMetadata();
		BsonDocument weaponContainer = metadata != null
				? ItemStackItemContainer.CONTAINER_CODEC.getOrNull(metadata, EmptyExtraInfo.EMPTY)
				: null;
		if (weaponContainer == null) {
			return DamageResult.unchanged(weapon);
		}

		Short capacityValue = ItemStackItemContainer.CAPACITY_CODEC.getOrNull(weaponContainer, EmptyExtraInfo.EMPTY);
		if (capacityValue == null || capacityValue <= 0) {
			return DamageResult.unchanged(weapon);
		}

		ItemStack[] items = ItemStackItemContainer.ITEMS_CODEC.getOrNull(weaponContainer, EmptyExtraInfo.EMPTY);
		if (items == null) {
			return DamageResult.unchanged(weapon);
		}

		short capacity = capacityValue;
		ItemStack[] updatedItems = new ItemStack[capacity];
		ArrayList<DurabilityChange> durabilityChanges = new ArrayList<>();
		boolean changed = false;
		for (short slot = 0; slot < capacity; slot++) {
			ItemStack original = slot < items.length ? items[slot] : null;
			DamagedAttachment damaged = damageAttachment(original);
			ItemStack updated = damaged.stack();
			updatedItems[slot] = updated;
			if (damaged.changed()) {
				// Only slots that actually took damage produce a change entry, so previousStack is
				// never empty.
				durabilityChanges.add(new DurabilityChange(slot, damaged.attachment(), original, updated, damaged.broke()));
			}
			if (!Objects.equals(updated, original)) {
				changed = true;
			}
		}

		ItemStack updatedWeapon = weapon;
		if (changed) {
			ItemStack withUpdated = ItemStackUtils.withEmbeddedInventory(weapon, capacity, updatedItems);
			if (withUpdated != null) {
				updatedWeapon = withUpdated;
			}
		}

		return new DamageResult(updatedWeapon, List.copyOf(durabilityChanges));
	}

	@Nonnull
	private static DamagedAttachment damageAttachment(@Nullable ItemStack attachment) {
		AttachmentDefinition definition = ItemStack.isEmpty(attachment)
				? null
				: AttachmentRegistry.getAttachment(attachment.getItemId());
		// Skips empty slots, unregistered items, items without durability and items already at
		// zero durability or below.
		if (definition != null && hasDurability(attachment) && !(attachment.getDurability() <= 0.0D)) {
			ItemStack updated = ItemDurability.damageOnHit(attachment);
			// True only on the hit that moves the attachment from unbroken to broken.
			boolean broke = !attachment.isBroken() && updated.isBroken();
			// The marker is set only when the broken attachment defines some fire sound setting.
			boolean hasFinalFireSound = broke
					&& definition.settings() != null
					&& definition.settings().fireSoundSettings() != null
					&& definition.settings().fireSoundSettings().hasAnyValue();
			if (hasFinalFireSound) {
				updated = markFinalFireSound(updated);
			}
			return new DamagedAttachment(updated, definition, true, broke);
		}
		return new DamagedAttachment(attachment, definition, false, false);
	}

	@Nullable
	private static ItemStack markFinalFireSound(@Nullable ItemStack stack) {
		return stack != null ? stack.withMetadata(FINAL_FIRE_SOUND_MARKER, BsonBoolean.TRUE) : null;
	}

	@Nullable
	private static ItemStack clearFinalFireSoundMarker(@Nullable ItemStack stack) {
		return stack != null && isFinalFireSoundPending(stack)
				? stack.withMetadata(FINAL_FIRE_SOUND_MARKER, null)
				: stack;
	}

	/**
	 * The weapon stack to store after the hit, together with one entry per damaged slot.
	 */
	public record DamageResult(@Nonnull ItemStack stack, @Nonnull List<DurabilityChange> durabilityChanges) {

		private static DamageResult unchanged(@Nonnull ItemStack stack) {
			return new DamageResult(stack, List.of());
		}

		/**
		 * True if any slot broke on this hit.
		 */
		public boolean brokeAttachment() {
			for (DurabilityChange change : this.durabilityChanges) {
				if (change.broke()) {
					return true;
				}
			}
			return false;
		}
	}

	public record DurabilityChange(
			short slot,
			@Nonnull AttachmentDefinition attachment,
			@Nonnull ItemStack previousStack,
			@Nonnull ItemStack updatedStack,
			boolean broke) {
	}

	/**
	 * changed marks a damaged slot. Unchanged slots carry the original stack, which may be null.
	 */
	private record DamagedAttachment(
			@Nullable ItemStack stack,
			@Nullable AttachmentDefinition attachment,
			boolean changed,
			boolean broke) {
	}
}
