/*
 * Runs a repair-station screen that pairs one weapon slot, held by the window's container, with
 * the player's material inventory and a repair button. build appends the layout, binds drop, drag
 * and button events, and renders through refresh. handleDataEvent pairs each Dropped event with
 * the next drag-completed event to move a stack between the two grids; Repair quotes the weapon,
 * checks materials and attaches a WeaponRepairJobComponent whose job reports back through the
 * Listener methods. The repairRunning flag is shared by the slot filters, drag handling, button
 * state and grid rendering, and dismissal cancels this page's job and returns the weapon.
 */
package com.quadara.hygunsplugin.ui.pages;

import com.dalvania.core.support.hytale.UIHelper;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.ItemResourceType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterActionType;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterType;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.gameplay.durability.WeaponRepairJob;
import com.quadara.hygunsplugin.gameplay.durability.WeaponRepairQuote;
import com.quadara.hygunsplugin.gameplay.durability.WeaponRepairService;
import com.quadara.hygunsplugin.runtime.components.WeaponRepairJobComponent;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Acts both as the UI page and as the listener of the WeaponRepairJob it starts, so job callbacks
 * update this page's status and progress directly.
 */
public final class WeaponRepairStationPage extends InteractiveCustomUIPage<WeaponRepairStationPage.UIEventData>
	implements WeaponRepairJob.Listener {
	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
	private static final String LAYOUT = "Pages/WeaponRepairStationPage.ui";
	private static final String TYPE_REPAIR = "Repair";
	private static final String TYPE_DROPPED = "Dropped";
	private static final String TYPE_DRAG_COMPLETED = "SlotMouseDragCompleted";
	private static final String GRID_WEAPON = "WeaponGrid";
	private static final String GRID_PLAYER = "PlayerGrid";
	/**
	 * The weapon grid has a single slot; endpoint accepts no other index for that grid.
	 */
	private static final short REPAIR_SLOT = 0;

	private final Ref<EntityStore> entityRef;
	private final ContainerWindow window;
	private final ItemContainer materialInventory;
	/**
	 * Target recorded by a Dropped event, waiting for the matching drag-completed event that names
	 * the source.
	 */
	private PendingDrop pendingDrop;
	/**
	 * Where the weapon came from when it was last moved into the repair slot, so returnWeapon can
	 * put it back there; null after a move out of the slot.
	 */
	private MoveEndpoint returnTarget;
	/**
	 * AUTO means applyStatus derives the message from the slot contents instead of a stored
	 * outcome.
	 */
	private Status status = Status.AUTO;
	/**
	 * Repair fraction kept in 0 to 1 and shown as a percentage.
	 */
	private float progress;
	/**
	 * True from startRepair until completion, cancellation or dismissal; the slot filters and grid
	 * rendering read it to lock the weapon in place.
	 */
	private boolean repairRunning;
	/**
	 * Once set, incoming UI events and progress callbacks are ignored.
	 */
	private boolean dismissed;

	public WeaponRepairStationPage(@Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerRef playerRef,
								   @Nonnull ContainerWindow window, @Nonnull ItemContainer materialInventory) {
		super(playerRef, CustomPageLifetime.CanDismiss, UIEventData.CODEC);
		this.entityRef = entityRef;
		this.window = window;
		this.materialInventory = materialInventory;
		// The slot filters capture this page's repairRunning flag, so they are installed on the
		// window container when the page is created.
		configureRepairSlot();
	}

	@Override
	public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
					  @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
		commandBuilder.append(LAYOUT);
		addGridBindings(eventBuilder, "#WeaponGrid", GRID_WEAPON);
		addGridBindings(eventBuilder, "#PlayerGrid", GRID_PLAYER);
		eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RepairButton",
			new EventData().append(UIEventData.KEY_TYPE, TYPE_REPAIR), false);
		// Sends the initial slot, material and status state together with the layout.
		refresh(commandBuilder);
	}

	@Override
	public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
								@Nonnull UIEventData data) {
		if (dismissed || data.type == null) {
			return;
		}

		// Each branch yields whether visible state changed; only then is a full refresh sent.
		boolean changed = switch (data.type) {
			case TYPE_REPAIR -> startRepair(ref, store);
			case TYPE_DROPPED -> {
				// A drop only records the target; nothing moves until the drag-completed event
				// arrives.
				pendingDrop = data.pendingDrop();
				yield false;
			}
			// While a repair runs, completePendingDrop is skipped, so no item moves.
			case TYPE_DRAG_COMPLETED -> !repairRunning && completePendingDrop(data);
			default -> false;
		};
		if (!changed) {
			return;
		}

		UICommandBuilder commandBuilder = new UICommandBuilder();
		refresh(commandBuilder);
		sendUpdate(commandBuilder, null, false);
	}

	@Override
	public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
		dismissed = true;
		// Only a job owned by this page is cancelled and removed, so a job belonging to another
		// page on the same entity survives.
		if (ref.isValid()) {
			WeaponRepairJobComponent component = store.getComponent(ref, WeaponRepairJobComponent.getComponentType());
			if (component != null && component.belongsTo(this)) {
				component.cancel();
				store.removeComponentIfExists(ref, WeaponRepairJobComponent.getComponentType());
			}
		}
		// Cleared before returnWeapon so the repair slot's remove filter, which refuses while a
		// repair runs, no longer blocks taking the weapon out.
		repairRunning = false;
		// An invalid ref is passed as null, which skips the drop-to-world fallback in
		// returnWeapon.
		returnWeapon(store, ref.isValid() ? ref : null);
		super.onDismiss(ref, store);
	}

	@Override
	public boolean isRepairSessionActive() {
		return !dismissed && repairRunning;
	}

	@Override
	public void onRepairProgress(float progress) {
		if (!isRepairSessionActive()) {
			return;
		}
		// Clamps out-of-range reports, for example 1.3 becomes 1.0 and -0.2 becomes 0.0.
		this.progress = Math.max(0.0f, Math.min(1.0f, progress));
		status = Status.REPAIRING;
		UICommandBuilder commandBuilder = new UICommandBuilder();
		// Only the progress widgets are sent, not a full refresh of grids and materials.
		applyProgress(commandBuilder);
		sendUpdate(commandBuilder, null, false);
	}

	@Override
	public void beforeRepairCompletion() {
		// onRepairFinished does not clear the running flag itself, so the refresh it sends shows
		// the button and slots as idle only after this has run.
		repairRunning = false;
	}

	@Override
	public void onRepairFinished(@Nonnull WeaponRepairService.CompletionResult result) {
		status = switch (result) {
			case SUCCESS -> Status.SUCCESS;
			case MISSING_MATERIALS -> Status.MISSING_MATERIALS;
			case WEAPON_CHANGED -> Status.WEAPON_CHANGED;
		};
		// Success fills the bar; any failure resets it to 0.
		progress = result == WeaponRepairService.CompletionResult.SUCCESS ? 1.0f : 0.0f;
		if (result == WeaponRepairService.CompletionResult.SUCCESS) {
			// The repaired weapon is read back from the slot to name it in chat, falling back to a
			// plain "weapon" if the slot is empty.
			ItemStack repaired = repairContainer().getItemStack(REPAIR_SLOT);
			Message itemName = !ItemStack.isEmpty(repaired) ? repaired.getDisplayName() : Message.raw("weapon");
			this.playerRef.sendMessage(Message.translation("server.general.repair.successful").param("itemName", itemName));
			playRepairSound();
		}
		// The chat message and sound still happen after dismissal; only the UI update is skipped.
		if (dismissed) {
			return;
		}
		UICommandBuilder commandBuilder = new UICommandBuilder();
		refresh(commandBuilder);
		sendUpdate(commandBuilder, null, false);
	}

	@Override
	public void onRepairCancelled() {
		repairRunning = false;
		// The entity ref and store are resolved again here; either may be null if the entity is
		// gone, which limits where the weapon can go.
		returnWeapon(validStore(), validEntityRef());
	}

	/**
	 * Returns true whenever the status shown to the player changes, which triggers a refresh.
	 */
	private boolean startRepair(Ref<EntityStore> ref, Store<EntityStore> store) {
		// A second click while running changes nothing and sends no update.
		if (repairRunning) {
			return false;
		}
		ItemStack weapon = repairContainer().getItemStack(REPAIR_SLOT);
		Optional<WeaponRepairQuote> quote = WeaponRepairService.quote(weapon);
		if (quote.isEmpty()) {
			// An empty quote means either no weapon or an item the service cannot repair; the
			// status tells these apart.
			status = ItemStack.isEmpty(weapon) ? Status.EMPTY : Status.INVALID_WEAPON;
			progress = 0.0f;
			return true;
		}
		if (!WeaponRepairService.hasMaterials(this.materialInventory, quote.get())) {
			status = Status.MISSING_MATERIALS;
			progress = 0.0f;
			return true;
		}
		if (ItemStack.isEmpty(weapon)) {
			status = Status.EMPTY;
			return true;
		}
		ItemStack repairWeapon = Objects.requireNonNull(weapon);

		// The entity holds one component of this type, so any earlier job is cancelled and removed
		// before the new one is put.
		WeaponRepairJobComponent previous = store.getComponent(ref, WeaponRepairJobComponent.getComponentType());
		if (previous != null) {
			previous.cancel();
			store.removeComponentIfExists(ref, WeaponRepairJobComponent.getComponentType());
		}

		// Set before the job is attached so the slot filters already refuse changes to the weapon.
		repairRunning = true;
		status = Status.REPAIRING;
		progress = 0.0f;
		// The job receives the slot, the material inventory, the weapon as quoted and this page as
		// listener.
		WeaponRepairJob job = new WeaponRepairJob(repairContainer(), REPAIR_SLOT, this.materialInventory,
			repairWeapon, quote.get(), this);
		store.putComponent(ref, WeaponRepairJobComponent.getComponentType(),
			new WeaponRepairJobComponent(job));
		return true;
	}

	/**
	 * The container accepts anything globally, but the repair slot only accepts repairable items,
	 * and refuses add, remove and drop while a repair runs.
	 */
	private void configureRepairSlot() {
		ItemContainer container = repairContainer();
		container.setGlobalFilter(FilterType.ALLOW_ALL);
		container.setSlotFilter(FilterActionType.ADD, REPAIR_SLOT, (action, itemContainer, slot, stack) ->
			!repairRunning && WeaponRepairService.quote(stack).isPresent());
		container.setSlotFilter(FilterActionType.REMOVE, REPAIR_SLOT, (action, itemContainer, slot, stack) -> !repairRunning);
		container.setSlotFilter(FilterActionType.DROP, REPAIR_SLOT, (action, itemContainer, slot, stack) -> !repairRunning);
	}

	/**
	 * Both grids send the same two event types, each tagged with its grid name so the handler can
	 * resolve the slot's container.
	 */
	private static void addGridBindings(UIEventBuilder eventBuilder, String selector, String grid) {
		eventBuilder.addEventBinding(CustomUIEventBindingType.Dropped, selector,
			new EventData().append(UIEventData.KEY_TYPE, TYPE_DROPPED).append(UIEventData.KEY_GRID, grid), false);
		eventBuilder.addEventBinding(CustomUIEventBindingType.SlotMouseDragCompleted, selector,
			new EventData().append(UIEventData.KEY_TYPE, TYPE_DRAG_COMPLETED).append(UIEventData.KEY_GRID, grid), false);
	}

	// The earlier Dropped event names the target slot; the drag-completed event names the source slot.
	private boolean completePendingDrop(UIEventData sourceData) {
		// The pending drop is consumed before any check, so a stale drop can never pair with a
		// later drag.
		PendingDrop drop = this.pendingDrop;
		this.pendingDrop = null;
		// The drop and the drag must carry the same non-blank item id to count as one move.
		if (drop == null || drop.itemStackId() == null || drop.itemStackId().isBlank()
			|| !drop.itemStackId().equals(sourceData.itemStackId)) {
			return false;
		}

		MoveEndpoint source = endpoint(sourceData.grid, sourceData.slotIndex);
		MoveEndpoint target = endpoint(drop.targetGrid(), drop.targetSlotIndex());
		// Moves within one side are rejected, so only weapon-to-player and player-to-weapon moves
		// proceed.
		if (source == null || target == null || source.weaponSlot() == target.weaponSlot()) {
			return false;
		}

		ItemStack stack = source.container().getItemStack(source.slot());
		// The source must still hold that item and the target slot must be empty; stacks are never
		// swapped or merged.
		if (ItemStack.isEmpty(stack) || !drop.itemStackId().equals(stack.getItemId())
			|| !ItemStack.isEmpty(target.container().getItemStack(target.slot()))) {
			return false;
		}
		// Dropping a non-repairable item on the weapon slot moves nothing but shows the
		// invalid-weapon status.
		if (target.weaponSlot() && WeaponRepairService.quote(stack).isEmpty()) {
			status = Status.INVALID_WEAPON;
			return true;
		}
		if (!target.container().canAddItemStackToSlot(target.slot(), stack, true, true)) {
			return false;
		}
		// The stack is removed first and then placed; if placing fails it is put back into the
		// source slot.
		if (!source.container().removeItemStackFromSlot(source.slot()).succeeded()) {
			return false;
		}
		if (!target.container().setItemStackForSlot(target.slot(), stack).succeeded()) {
			source.container().setItemStackForSlot(source.slot(), stack);
			return false;
		}
		// Remembers the source only for moves into the weapon slot; a move out clears it.
		this.returnTarget = target.weaponSlot() ? source : null;
		// AUTO makes the status follow the new slot contents.
		status = Status.AUTO;
		progress = 0.0f;
		return true;
	}

	@Nullable
	private MoveEndpoint endpoint(@Nullable String grid, int slot) {
		if (GRID_WEAPON.equals(grid)) {
			return slot == REPAIR_SLOT ? new MoveEndpoint(repairContainer(), REPAIR_SLOT, true) : null;
		}
		if (GRID_PLAYER.equals(grid) && slot >= 0 && slot < this.materialInventory.getCapacity()) {
			return new MoveEndpoint(this.materialInventory, (short) slot, false);
		}
		return null;
	}

	/**
	 * Redraws every part of the page from current container contents; the quote is computed once
	 * and shared by the button, material list and status.
	 */
	private void refresh(UICommandBuilder commandBuilder) {
		ItemStack weapon = repairContainer().getItemStack(REPAIR_SLOT);
		Optional<WeaponRepairQuote> quote = WeaponRepairService.quote(weapon);

		setGridSlots(commandBuilder, "#WeaponGrid.Slots", weaponSlots(weapon));
		setGridSlots(commandBuilder, "#PlayerGrid.Slots", playerSlots());
		commandBuilder.set("#WeaponName.TextSpans", !ItemStack.isEmpty(weapon) ? weapon.getDisplayName()
			: Message.translation("server.hyguns.repairStation.weapon.empty"));
		commandBuilder.set("#DurabilityText.Text", durabilityText(weapon));
		// The button is disabled while a repair runs, when the item has no quote, or when
		// materials are short.
		commandBuilder.set("#RepairButton.Disabled", repairRunning || quote.isEmpty()
			|| !WeaponRepairService.hasMaterials(this.materialInventory, quote.get()));
		refreshMaterials(commandBuilder, quote.orElse(null));
		applyProgress(commandBuilder);
		applyStatus(commandBuilder, weapon, quote.orElse(null));
	}

	private void applyProgress(UICommandBuilder commandBuilder) {
		commandBuilder.set("#RepairProgress.Value", this.progress);
		// Rounds to whole percent, for example 0.456 shows 46%.
		commandBuilder.set("#RepairProgressLabel.Text", Math.round(this.progress * 100.0f) + "%");
		// The status line is rewritten only while repairing, so progress updates do not overwrite
		// other statuses.
		if (status == Status.REPAIRING) {
			commandBuilder.set("#RepairStatus.TextSpans",
				Message.translation("server.hyguns.repairStation.status.repairing")
					.param("percent", Math.round(progress * 100.0f)));
		}
	}

	private void applyStatus(UICommandBuilder commandBuilder, ItemStack weapon, @Nullable WeaponRepairQuote quote) {
		Status effective = this.status;
		// AUTO resolves in order: empty slot, then no quote, then materials present or missing.
		if (effective == Status.AUTO) {
			effective = ItemStack.isEmpty(weapon) ? Status.EMPTY
				: quote == null ? Status.INVALID_WEAPON
				: WeaponRepairService.hasMaterials(materialInventory, quote) ? Status.READY
				: Status.MISSING_MATERIALS;
		}

		Message message = switch (effective) {
			// AUTO is listed only to keep the switch exhaustive; it has already been resolved
			// above.
			case EMPTY, AUTO -> Message.translation("server.hyguns.repairStation.status.empty");
			case INVALID_WEAPON -> Message.translation("server.hyguns.repairStation.status.invalid");
			case READY -> Message.translation("server.hyguns.repairStation.status.ready")
				.param("seconds", durationText(quote));
			case MISSING_MATERIALS -> Message.translation("server.hyguns.repairStation.status.missingMaterials");
			case REPAIRING -> Message.translation("server.hyguns.repairStation.status.repairing")
				.param("percent", Math.round(this.progress * 100.0f));
			case SUCCESS -> Message.translation("server.hyguns.repairStation.status.success");
			case WEAPON_CHANGED -> Message.translation("server.hyguns.repairStation.status.weaponChanged");
		};
		commandBuilder.set("#RepairStatus.TextSpans", message);
	}

	private void refreshMaterials(UICommandBuilder commandBuilder, @Nullable WeaponRepairQuote quote) {
		// The list is cleared and rebuilt on every refresh, with rows named RepairMaterial0,
		// RepairMaterial1 and so on.
		commandBuilder.clear("#MaterialsList");
		if (quote == null) {
			commandBuilder.appendInline("#MaterialsList",
				"Label { Text: %server.hyguns.repairStation.materials.none; Style: (TextColor: #798895); }");
			return;
		}

		for (int index = 0; index < quote.materials().size(); index++) {
			MaterialQuantity material = quote.materials().get(index);
			int available = WeaponRepairService.availableMaterialCount(this.materialInventory, material);
			boolean enough = available >= material.getQuantity();
			String rowId = "RepairMaterial" + index;
			commandBuilder.appendInline("#MaterialsList", materialRow(rowId, enough));
			// Rows for materials with no representative item keep an empty icon.
			String representative = representativeItemId(material);
			if (representative != null) {
				commandBuilder.set("#" + rowId + " #Icon.ItemId", representative);
			}
			commandBuilder.set("#" + rowId + " #Name.TextSpans", materialName(material));
			// The shown count is capped at the requirement: 7 of 5 shows "5 / 5", while 3 of 5
			// shows "3 / 5".
			commandBuilder.set("#" + rowId + " #Amount.Text", Math.min(available, material.getQuantity())
				+ " / " + material.getQuantity());
		}
	}

	/**
	 * Builds inline markup for one material row whose Icon, Name and Amount children
	 * refreshMaterials addresses by row id; the amount is green when enough is available, red
	 * otherwise.
	 */
	private static String materialRow(String id, boolean enough) {
		String color = enough ? "#63b649" : "#d85b56";
		return String.join("\n",
			"Group #" + id + " {",
			"  Anchor: (Height: 38, Bottom: 3);",
			"  LayoutMode: Left;",
			"  ItemIcon #Icon { Anchor: (Width: 32, Height: 32, Right: 10); }",
			"  Label #Name { FlexWeight: 1; Style: (VerticalAlignment: Center, TextColor: #c6d3dc); }",
			"  Label #Amount { Anchor: (Width: 84); Style: (HorizontalAlignment: End, VerticalAlignment: Center, RenderBold: true, TextColor: " + color + "); }",
			"}",
			"");
	}

	private ItemGridSlot[] weaponSlots(@Nullable ItemStack weapon) {
		// The weapon can only be dragged out while no repair runs.
		ItemGridSlot slot = ItemStack.isEmpty(weapon) ? new ItemGridSlot()
			: itemSlot(weapon, !this.repairRunning);
		slot.setActivatable(!this.repairRunning);
		return new ItemGridSlot[]{ slot };
	}

	private ItemGridSlot[] playerSlots() {
		ItemGridSlot[] slots = new ItemGridSlot[this.materialInventory.getCapacity()];
		for (short slot = 0; slot < this.materialInventory.getCapacity(); slot++) {
			ItemStack stack = this.materialInventory.getItemStack(slot);
			if (ItemStack.isEmpty(stack)) {
				slots[slot] = new ItemGridSlot();
				continue;
			}
			// Only repairable items in the player grid are draggable, and none while a repair
			// runs.
			boolean canMove = !repairRunning && WeaponRepairService.quote(stack).isPresent();
			slots[slot] = itemSlot(stack, canMove);
		}
		return slots;
	}

	private static ItemGridSlot itemSlot(ItemStack stack, boolean activatable) {
		// The grid shows a copy built from the item id, quantity and durability, with null passed
		// for the metadata argument.
		ItemStack displayStack = new ItemStack(stack.getItemId(), stack.getQuantity(),
			stack.getDurability(), stack.getMaxDurability(), null);
		displayStack.setOverrideDroppedItemAnimation(true);
		ItemGridSlot slot = new ItemGridSlot(displayStack);
		slot.setActivatable(activatable);
		return slot;
	}

	/**
	 * When UIHelper can set raw BSON, each slot is encoded and given its array index as
	 * InventorySlotIndex, so player slot 3 carries 3; any failure falls back to setting the slots
	 * directly.
	 */
	private static void setGridSlots(UICommandBuilder commandBuilder, String selector, ItemGridSlot[] slots) {
		if (!UIHelper.setBsonValueAvailable()) {
			commandBuilder.set(selector, slots);
			return;
		}

		BsonArray encoded = new BsonArray();
		for (int index = 0; index < slots.length; index++) {
			BsonValue value = ItemGridSlot.CODEC.encode(slots[index]);
			// Only encoded documents can carry the index; other values are added unchanged.
			if (value instanceof BsonDocument document) {
				document.put("InventorySlotIndex", new BsonInt32(index));
			}
			encoded.add(value);
		}
		try {
			UIHelper.setBsonValue(commandBuilder, selector, encoded);
		}
		catch (ReflectiveOperationException | RuntimeException ignored) {
			commandBuilder.set(selector, slots);
		}
	}

	@Nonnull
	private Message materialName(MaterialQuantity material) {
		if (hasText(material.getItemId())) {
			Item item = Item.getAssetMap().getAsset(material.getItemId());
			return item != null ? item.getTranslationMessage()
				: Message.raw(humanize(material.getItemId()));
		}
		if (hasText(material.getResourceTypeId())) {
			return Message.translation("server.resourceType." + material.getResourceTypeId() + ".name");
		}
		return Message.raw("Tag " + material.getTagIndex());
	}

	@Nullable
	private String representativeItemId(MaterialQuantity material) {
		if (hasText(material.getItemId())) {
			return material.getItemId();
		}
		for (short slot = 0; slot < this.materialInventory.getCapacity(); slot++) {
			ItemStack stack = this.materialInventory.getItemStack(slot);
			if (!ItemStack.isEmpty(stack) && represents(stack.getItem(), material)) {
				return stack.getItemId();
			}
		}
		if (hasText(material.getResourceTypeId())) {
			return Item.getAssetMap().getAssetMap().entrySet().stream()
				.filter(entry -> represents(entry.getValue(), material))
				.map(Map.Entry::getKey)
				.sorted()
				.findFirst()
				.orElse(null);
		}
		Set<String> taggedItems = Item.getAssetMap().getKeysForTag(material.getTagIndex());
		return taggedItems.stream()
			.filter(id -> !material.isItemExcluded(id))
			.sorted()
			.findFirst()
			.orElse(null);
	}

	/**
	 * Excluded items never match; resource-type materials match on any listed resource type id,
	 * and other materials match on tag membership.
	 */
	private static boolean represents(@Nullable Item item, MaterialQuantity material) {
		if (item == null || material.isItemExcluded(item.getId())) {
			return false;
		}
		if (hasText(material.getResourceTypeId())) {
			ItemResourceType[] resourceTypes = item.getResourceTypes();
			if (resourceTypes == null) {
				return false;
			}
			for (ItemResourceType resourceType : resourceTypes) {
				if (resourceType != null && material.getResourceTypeId().equals(resourceType.id)) {
					return true;
				}
			}
			return false;
		}
		return Item.getAssetMap().getKeysForTag(material.getTagIndex()).contains(item.getId());
	}

	/**
	 * Tries in order the remembered source slot if still empty, then anywhere in the material
	 * inventory, then add-or-drop in the world, which needs a valid store and ref.
	 */
	private void returnWeapon(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
		ItemContainer repairContainer = repairContainer();
		ItemStack weapon = repairContainer.getItemStack(REPAIR_SLOT);
		if (ItemStack.isEmpty(weapon)) {
			returnTarget = null;
			return;
		}
		// If the weapon cannot be removed it stays in the slot and the remembered return target is
		// kept.
		if (!repairContainer.removeItemStackFromSlot(REPAIR_SLOT).succeeded()) {
			return;
		}

		MoveEndpoint target = returnTarget;
		returnTarget = null;
		if (target != null && ItemStack.isEmpty(target.container().getItemStack(target.slot()))
			&& target.container().setItemStackForSlot(target.slot(), weapon).succeeded()) {
			return;
		}
		if (this.materialInventory.addItemStack(weapon, true, true, true).succeeded()) {
			return;
		}
		if (store != null && ref != null && ref.isValid()
			&& SimpleItemContainer.addOrDropItemStack(store, ref, this.materialInventory, weapon)) {
			return;
		}
		// Puts the weapon back so it stays in the repair slot rather than being dropped.
		repairContainer.setItemStackForSlot(REPAIR_SLOT, weapon);
		LOGGER.atSevere().log("Could not return a weapon from the repair station to the player's inventory.");
	}

	private void playRepairSound() {
		Ref<EntityStore> ref = validEntityRef();
		Store<EntityStore> store = validStore();
		if (ref == null || store == null) {
			return;
		}
		// A missing sound asset falls back to index 0.
		int soundEventIndex = SoundEvent.getAssetMap().getIndexOrDefault("SFX_Item_Repair", 0);
		SoundUtil.playSoundEvent2d(ref, soundEventIndex, SoundCategory.UI, store);
	}

	@Nullable
	private Ref<EntityStore> validEntityRef() {
		// Null once the entity is gone, so callers skip world actions.
		return this.entityRef.isValid() ? this.entityRef : null;
	}

	@Nullable
	private Store<EntityStore> validStore() {
		Ref<EntityStore> ref = validEntityRef();
		return ref != null ? ref.getStore() : null;
	}

	private ItemContainer repairContainer() {
		return this.window.getItemContainer();
	}

	private static String durabilityText(@Nullable ItemStack weapon) {
		// Shows a dash for an empty slot or an item without max durability; otherwise 37.6 of 120
		// shows "38 / 120", and negative durability shows 0.
		if (ItemStack.isEmpty(weapon) || weapon.getMaxDurability() <= 0.0) {
			return "\u2014";
		}
		return Math.round(Math.max(0.0, weapon.getDurability())) + " / "
			+ Math.round(weapon.getMaxDurability());
	}

	private static String durationText(@Nullable WeaponRepairQuote quote) {
		// Locale.ROOT keeps a dot as decimal separator, so 2.5 seconds always reads "2.5".
		return quote != null ? String.format(Locale.ROOT, "%.1f", quote.durationSeconds()) : "0.0";
	}

	private static String humanize(String value) {
		// A null id reads "Material".
		return value == null ? "Material" : value.replace('_', ' ').trim();
	}

	private static boolean hasText(@Nullable String value) {
		return value != null && !value.isBlank();
	}

	private enum Status {
		AUTO,
		EMPTY,
		INVALID_WEAPON,
		READY,
		MISSING_MATERIALS,
		REPAIRING,
		SUCCESS,
		WEAPON_CHANGED
	}

	/**
	 * One side of a move; weaponSlot marks the repair slot as opposed to a player-grid slot.
	 */
	private record MoveEndpoint(@Nonnull ItemContainer container, short slot, boolean weaponSlot) {
	}

	/**
	 * Target grid, slot and item id taken from a Dropped event.
	 */
	private record PendingDrop(@Nullable String targetGrid, int targetSlotIndex, @Nullable String itemStackId) {
	}

	/**
	 * Event payload decoded by CODEC; Type and Grid are the values set in the bindings, while the
	 * other keys are not set there.
	 */
	public static final class UIEventData {
		private static final String KEY_TYPE = "Type";
		private static final String KEY_ITEM_STACK_ID = "ItemStackId";
		private static final String KEY_GRID = "Grid";
		private static final String KEY_SLOT_INDEX = "SlotIndex";
		public static final BuilderCodec<UIEventData> CODEC = BuilderCodec.builder(UIEventData.class, UIEventData::new)
			.append(new KeyedCodec<>(KEY_TYPE, Codec.STRING), (data, value) -> data.type = value, data -> data.type).add()
			.append(new KeyedCodec<>(KEY_ITEM_STACK_ID, Codec.STRING), (data, value) -> data.itemStackId = value, data -> data.itemStackId).add()
			.append(new KeyedCodec<>(KEY_GRID, Codec.STRING), (data, value) -> data.grid = value, data -> data.grid).add()
			.append(new KeyedCodec<>(KEY_SLOT_INDEX, Codec.INTEGER), (data, value) -> data.slotIndex = value, data -> data.slotIndex).add()
			.build();

		private String type;
		private String itemStackId;
		private String grid;
		/**
		 * Stays -1 when the event carries no slot index, which endpoint rejects for both grids.
		 */
		private int slotIndex = -1;

		/**
		 * The grid and slot of a Dropped event are read as the move target.
		 */
		private PendingDrop pendingDrop() {
			return new PendingDrop(this.grid, this.slotIndex, this.itemStackId);
		}
	}
}
