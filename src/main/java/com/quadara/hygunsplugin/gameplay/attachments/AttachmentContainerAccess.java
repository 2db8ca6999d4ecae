/*
 * Builds the ordered list of attachment slots a gun offers from its settings, and makes sure the
 * held weapon carries an embedded item container large enough for them. slotDefinitions sorts the
 * supported attachment types and expands each into its configured number of slots, numbered
 * consecutively from 0. ensureContainer asks the library for a container of that capacity. If the
 * weapon's existing container is smaller, it rebuilds the weapon with a larger embedded inventory,
 * re-placing each old item into a slot that accepts it, then reads the container back from the
 * weapon slot. attachedItems reads non-empty slots by the same indices, so the same slot list
 * should drive both calls.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.dalvania.core.support.hytale.ItemStackMutationService;
import com.dalvania.core.support.hytale.ItemStackUtils;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.attachments.AttachmentTypeDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.AttachmentTypeRegistry;
import com.quadara.hygunsplugin.content.settings.AttachmentSlotSettings;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponAttachmentSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AttachmentContainerAccess {

	/**
	 * Wildcard slot type. Its slots sort after all typed slots, and remapping tries them only
	 * after every typed slot has refused an item.
	 */
	public static final String ANY_TYPE = "*";

	/**
	 * Reason string passed to the mutation service when a resize keeps signature stats.
	 */
	private static final String REASON_ATTACHMENT_CONTAINER_RESIZE = "HyGuns.AttachmentContainerResize";

	private AttachmentContainerAccess() {
	}

	/**
	 * Returns an empty list when there are no settings or no attachment values. Example: a visual
	 * "Scope" with index 0 and count 1, plus "*" with count 2, gives slot 0 "Scope", then slots 1
	 * and 2 "*".
	 */
	public static List<SlotDefinition> slotDefinitions(@Nullable GunSettings settings) {
		WeaponAttachmentSettings attachments = settings != null ? settings.attachments() : null;
		if (attachments == null || !attachments.hasAnyValue()) {
			return List.of();
		}

		ArrayList<SlotDefinition> slots = new ArrayList<>();
		// One counter runs across all types, so indices are unique and contiguous over the whole
		// list.
		short slot = 0;
		for (Map.Entry<String, AttachmentSlotSettings> entry : stableSupportedAttachments(attachments).entrySet()) {
			AttachmentSlotSettings slotSettings = entry.getValue();
			// A missing count means the type contributes no slots. A per-type cap from
			// AttachmentCompatibility can lower the count further.
			int count = slotSettings != null && slotSettings.count() != null ? slotSettings.count() : 0;
			Integer maxSupportedCount = AttachmentCompatibility.maxSupportedSlotCount(entry.getKey());
			if (maxSupportedCount != null) {
				count = Math.min(count, maxSupportedCount);
			}
			AttachmentTypeDefinition type = AttachmentTypeRegistry.get(entry.getKey());
			for (int i = 0; i < count; i++) {
				// Falls back to the raw type key when the registry has no display name.
				String name = type != null && type.hasName() ? type.name() : entry.getKey();
				String description = type != null && type.hasDescription() ? type.description() : null;
				slots.add(new SlotDefinition(slot, entry.getKey(), name, description));
				slot++;
			}
		}
		return List.copyOf(slots);
	}

	/**
	 * Copies the entries into a LinkedHashMap so that iteration follows the sorted order rather
	 * than the source map's order.
	 */
	private static Map<String, AttachmentSlotSettings> stableSupportedAttachments(WeaponAttachmentSettings attachments) {
		ArrayList<Map.Entry<String, AttachmentSlotSettings>> entries = new ArrayList<>(attachments.supportedAttachments()
				.entrySet());
		// Sort keys are: group (0 for visual slots with an index, 1 for other typed slots, 2 for
		// the wildcard), then visual index, then type key ignoring case, with a null key treated
		// as "".
		entries.sort(Comparator
				.comparingInt((Map.Entry<String, AttachmentSlotSettings> entry) -> (ANY_TYPE.equals(entry.getKey())
						? 2 : visualSortGroup(entry.getValue())))
				.thenComparingInt(entry -> visualSortIndex(entry.getValue()))
				.thenComparing(entry -> entry.getKey() == null ? "" : entry.getKey(), String.CASE_INSENSITIVE_ORDER));
		LinkedHashMap<String, AttachmentSlotSettings> ordered = new LinkedHashMap<>();
		for (Map.Entry<String, AttachmentSlotSettings> entry : entries) {
			ordered.put(entry.getKey(), entry.getValue());
		}
		return ordered;
	}

	private static int visualSortGroup(@Nullable AttachmentSlotSettings settings) {
		// Visual slots without an index fall into the non-visual group.
		return settings != null && settings.visual() && settings.index() != null ? 0 : 1;
	}

	private static int visualSortIndex(@Nullable AttachmentSlotSettings settings) {
		// Integer.MAX_VALUE pushes unindexed entries to the end of their group.
		return settings != null && settings.visual() && settings.index() != null
				? settings.index()
				: Integer.MAX_VALUE;
	}

	@Nullable
	public static ItemStackItemContainer getHeldAttachmentContainer(@Nullable InteractionContext context) {
		if (context == null) {
			return null;
		}
		ItemContainer itemContainer = context.getHeldItemContainer();
		if (itemContainer == null) {
			return null;
		}
		try {
			return ItemStackItemContainer.getContainer(itemContainer, context.getHeldItemSlot());
		} catch (Exception ignored) {
			return null;
		}
	}

	@Nullable
	public static ItemStackItemContainer ensureHeldAttachmentContainer(
			@Nullable InteractionContext context,
			@Nullable List<SlotDefinition> currentSlots) {
		// With no slots to offer, no container is created.
		if (context == null || currentSlots == null || currentSlots.isEmpty()) {
			return null;
		}
		ItemContainer itemContainer = context.getHeldItemContainer();
		if (itemContainer == null) {
			return null;
		}
		return ensureContainer(context.getEntity(), itemContainer, context.getHeldItemSlot(), currentSlots);
	}

	@Nullable
	public static ItemStackItemContainer ensureContainer(
			@Nullable ItemContainer itemContainer,
			short weaponSlot,
			@Nullable List<SlotDefinition> currentSlots) {
		// Variant without a player reference, forwarded to the mutation service as null.
		return ensureContainer(null, itemContainer, weaponSlot, currentSlots);
	}

	@Nullable
	public static ItemStackItemContainer ensureContainer(
			@Nullable Ref<EntityStore> playerRef,
			@Nullable ItemContainer itemContainer,
			short weaponSlot,
			@Nullable List<SlotDefinition> currentSlots) {
		// Signature stats are preserved on resize by default.
		return ensureContainer(playerRef, itemContainer, weaponSlot, currentSlots, true);
	}

	@Nullable
	public static ItemStackItemContainer ensureContainer(
			@Nullable Ref<EntityStore> playerRef,
			@Nullable ItemContainer itemContainer,
			short weaponSlot,
			@Nullable List<SlotDefinition> currentSlots,
			boolean preserveSignatureStatsOnResize) {
		int desiredCapacity = currentSlots != null ? currentSlots.size() : 0;
		// Capacity must be at least 1 and fit in a short, because the container API takes a short.
		if (itemContainer == null || desiredCapacity <= 0 || desiredCapacity > Short.MAX_VALUE) {
			return null;
		}
		try {
			// If this returns a container with fewer slots than desired, it is grown by rebuilding
			// the weapon. Any exception yields null.
			ItemStackItemContainer container = ItemStackItemContainer.ensureContainer(itemContainer, weaponSlot,
					(short) desiredCapacity);
			if (container != null && container.getCapacity() < desiredCapacity) {
				container = growContainer(playerRef, itemContainer, weaponSlot, container, currentSlots,
						(short) desiredCapacity, preserveSignatureStatsOnResize);
			}
			return container;
		} catch (Exception ignored) {
			return null;
		}
	}

	@Nullable
	private static ItemStackItemContainer growContainer(
			@Nullable Ref<EntityStore> playerRef,
			@Nullable ItemContainer itemContainer,
			short weaponSlot,
			@Nullable ItemStackItemContainer container,
			@Nullable List<SlotDefinition> currentSlots,
			short newCapacity,
			boolean preserveSignatureStatsOnResize) {
		// Returns the container as is when there is nothing to grow or no slot list to remap
		// against.
		if (itemContainer == null || container == null || currentSlots == null || currentSlots.isEmpty()
				|| container.getCapacity() >= newCapacity) {
			return container;
		}
		ItemStack weapon = itemContainer.getItemStack(weaponSlot);
		// Returns null when the weapon slot is empty, since there is no stack to rebuild.
		if (ItemStack.isEmpty(weapon)) {
			return null;
		}
		// Old items are re-placed by slot type instead of being copied index for index.
		ItemStack[] items = remapItems(container, currentSlots, newCapacity);
		ItemStack updated = ItemStackUtils.withEmbeddedInventory(weapon, newCapacity, items);
		// With preservation on, the replacement goes through the mutation service with the resize
		// reason. Otherwise the slot is set directly, and only if the stack changed.
		if (preserveSignatureStatsOnResize) {
			ItemStackMutationService.replaceSlotMetadataChange(
					playerRef,
					itemContainer,
					weaponSlot,
					weapon,
					updated,
					REASON_ATTACHMENT_CONTAINER_RESIZE);
		} else {
			ItemStackUtils.setSlotIfChanged(itemContainer, weaponSlot, weapon, updated);
		}
		// Read back from the slot, because the weapon stack there has been replaced.
		return ItemStackItemContainer.getContainer(itemContainer, weaponSlot);
	}

	private static ItemStack[] remapItems(
			@Nullable ItemStackItemContainer existingContainer,
			@Nonnull List<SlotDefinition> currentSlots,
			short newCapacity) {
		// An old item that no free slot accepts is left out of the new array.
		ItemStack[] remapped = new ItemStack[newCapacity];
		if (existingContainer == null) {
			return remapped;
		}

		short previousCapacity = existingContainer.getCapacity();
		// Old items are visited in their previous index order, so earlier items claim slots first.
		for (short previousIndex = 0; previousIndex < previousCapacity; previousIndex++) {
			ItemStack old = existingContainer.getItemStack(previousIndex);
			if (!ItemStack.isEmpty(old)) {
				placeRemapped(remapped, currentSlots, old, false);
			}
		}
		return remapped;
	}

	// Typed slots are tried first; wildcard slots only when no typed slot fits.
	private static boolean placeRemapped(
			@Nonnull ItemStack[] target,
			@Nonnull List<SlotDefinition> currentSlots,
			@Nonnull ItemStack item,
			boolean allowAny) {
		for (SlotDefinition currentSlot : currentSlots) {
			// Skips slot definitions whose index falls outside the new array.
			if (currentSlot.index() < 0 || currentSlot.index() >= target.length) {
				continue;
			}
			if (!ItemStack.isEmpty(target[currentSlot.index()])) {
				continue;
			}
			boolean anySlot = ANY_TYPE.equals(currentSlot.type());
			// The first pass considers only typed slots and the second only wildcard slots.
			if (anySlot != allowAny) {
				continue;
			}
			if (!canPlaceRemapped(target, currentSlots, currentSlot, item)) {
				continue;
			}
			target[currentSlot.index()] = item;
			return true;
		}

		// Recurses once with allowAny set to true. The second pass returns false if it still finds
		// no slot.
		return !allowAny && placeRemapped(target, currentSlots, item, true);
	}

	/**
	 * Decides whether an item may go into targetSlot given what is already placed. The slot type
	 * must be compatible, the item must have a registered type, no conflict may exist in either
	 * direction, and the per-type maxCount must hold.
	 */
	private static boolean canPlaceRemapped(
			@Nonnull ItemStack[] target,
			@Nonnull List<SlotDefinition> currentSlots,
			@Nonnull SlotDefinition targetSlot,
			@Nullable ItemStack item) {
		if (ItemStack.isEmpty(item)) {
			return false;
		}
		AttachmentDefinition itemAttachment = AttachmentRegistry.getAttachment(item.getItemId());
		boolean compatibleSlot = AttachmentCompatibility.isCompatibleSlotType(targetSlot.type(), itemAttachment);
		if (!compatibleSlot) {
			return false;
		}
		String itemType = attachmentType(itemAttachment);
		var itemTypeDefinition = AttachmentTypeRegistry.get(itemType);
		// Items with no type, or with a type missing from the registry, are never placed.
		if (itemType == null || itemTypeDefinition == null) {
			return false;
		}

		// Starts at 1 to count the item itself. Example: with maxCount 2 and one same-type item
		// already placed, the count is 2 and placement passes; with two already placed, the count
		// is 3 and it fails.
		int sameTypeCount = 1;
		for (SlotDefinition currentSlot : currentSlots) {
			if (currentSlot.index() < 0 || currentSlot.index() >= target.length
					|| currentSlot.index() == targetSlot.index()) {
				continue;
			}
			ItemStack existingItem = target[currentSlot.index()];
			if (ItemStack.isEmpty(existingItem)) {
				continue;
			}
			AttachmentDefinition existingAttachment = AttachmentRegistry.getAttachment(existingItem.getItemId());
			String existingType = attachmentType(existingAttachment);
			if (existingType == null) {
				continue;
			}
			if (sameType(itemType, existingType)) {
				sameTypeCount++;
			}
			// Conflicts are checked both ways, so a conflict declared on either type blocks
			// placement.
			if (conflicts(itemTypeDefinition, existingType) || conflicts(AttachmentTypeRegistry.get(existingType), itemType)) {
				return false;
			}
		}

		Integer maxCount = itemTypeDefinition.maxCount();
		return maxCount == null || sameTypeCount <= maxCount;
	}

	private static boolean conflicts(@Nullable AttachmentTypeDefinition type, @Nullable String otherType) {
		if (type == null || otherType == null) {
			return false;
		}
		for (String conflictingType : type.conflictsWith()) {
			if (sameType(conflictingType, otherType)) {
				return true;
			}
		}
		return false;
	}

	@Nullable
	private static String attachmentType(@Nullable AttachmentDefinition attachment) {
		if (attachment == null || attachment.settings() == null) {
			return null;
		}
		String type = attachment.settings().type();
		// Blank types count as no type; others are trimmed.
		return type == null || type.isBlank() ? null : type.trim();
	}

	private static boolean sameType(@Nullable String first, @Nullable String second) {
		// Type names compare trimmed and case-insensitively.
		return first != null && second != null && first.trim().equalsIgnoreCase(second.trim());
	}

	public static List<AttachedItem> attachedItems(
			@Nullable ItemContainer container,
			List<SlotDefinition> currentSlots) {
		// Returns an empty list for a missing container or an empty slot list. Slots beyond the
		// container's capacity are skipped.
		if (container == null || currentSlots == null || currentSlots.isEmpty()) {
			return List.of();
		}
		ArrayList<AttachedItem> items = new ArrayList<>();
		for (SlotDefinition currentSlot : currentSlots) {
			if (currentSlot.index() < 0 || currentSlot.index() >= container.getCapacity()) {
				continue;
			}
			ItemStack stack = container.getItemStack(currentSlot.index());
			if (!ItemStack.isEmpty(stack)) {
				items.add(new AttachedItem(currentSlot.index(), currentSlot.type(), stack));
			}
		}
		return List.copyOf(items);
	}

	public record SlotDefinition(short index, String type, String name, @Nullable String description) {
	}

	/**
	 * expectedType is the slot's type from its definition, not the type of the item in it.
	 */
	public record AttachedItem(short slot, String expectedType, ItemStack stack) {
	}
}
