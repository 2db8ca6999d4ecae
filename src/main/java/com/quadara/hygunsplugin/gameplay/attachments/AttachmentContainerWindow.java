/*
 * A container window over a weapon's embedded attachment container whose data payload describes
 * each slot. The slot array is built once in the constructor from the slot definitions. It is
 * written under several keys and casings, including nested ItemGrid and #ItemGrid objects. Each
 * slot entry carries the slot index, the slot type, and an icon with a patch style when the type's
 * registry entry has a non-blank icon.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ItemStackContainerWindow;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.quadara.hygunsplugin.content.attachments.AttachmentTypeDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentTypeRegistry;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess.SlotDefinition;

import java.util.List;

import javax.annotation.Nonnull;

public final class AttachmentContainerWindow extends ItemStackContainerWindow {

	private final JsonObject windowData;

	public AttachmentContainerWindow(
			@Nonnull ItemStackItemContainer container,
			@Nonnull List<SlotDefinition> slotDefinitions) {
		super(container);
		this.windowData = buildWindowData(slotDefinitions);
	}

	@Override
	public JsonObject getData() {
		// Returns the same object built at construction, so later registry changes do not show
		// here.
		return this.windowData;
	}

	private static JsonObject buildWindowData(List<SlotDefinition> slotDefinitions) {
		JsonObject json = new JsonObject();
		JsonArray slots = new JsonArray(slotDefinitions.size());
		for (SlotDefinition slotDefinition : slotDefinitions) {
			slots.add(buildSlotData(slotDefinition));
		}

		json.add("Slots", slots);
		// Each placement gets a deep copy so that no JSON node has two parents.
		json.add("slots", slots.deepCopy());
		json.add("ItemGridSlots", slots.deepCopy());

		JsonObject itemGrid = new JsonObject();
		itemGrid.add("Slots", slots.deepCopy());
		json.add("ItemGrid", itemGrid);

		JsonObject selectorItemGrid = new JsonObject();
		selectorItemGrid.add("Slots", slots.deepCopy());
		json.add("#ItemGrid", selectorItemGrid);

		return json;
	}

	private static JsonObject buildSlotData(SlotDefinition slotDefinition) {
		JsonObject slot = new JsonObject();
		slot.addProperty("InventorySlotIndex", slotDefinition.index());
		slot.addProperty("inventorySlotIndex", slotDefinition.index());
		// Name carries the slot type key, not the display name from SlotDefinition.
		slot.addProperty("Name", slotDefinition.type());
		slot.addProperty("name", slotDefinition.type());

		AttachmentTypeDefinition type = AttachmentTypeRegistry.get(slotDefinition.type());
		if (type != null && type.icon() != null && !type.icon().isBlank()) {
			String icon = type.icon();
			slot.addProperty("Icon", icon);
			slot.addProperty("icon", icon);
			slot.add("IconPatch", patchStyle(icon));
		}
		return slot;
	}

	private static JsonObject patchStyle(String texturePath) {
		JsonObject iconPatch = new JsonObject();
		iconPatch.addProperty("TexturePath", texturePath);
		iconPatch.addProperty("texturePath", texturePath);
		return iconPatch;
	}
}
