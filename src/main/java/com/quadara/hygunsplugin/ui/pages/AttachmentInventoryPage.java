/*
 * Server-side custom UI page that shows a weapon's attachment slots as item grids beside the
 * player's storage and hotbar, and lets the player drag items between them. The constructor groups
 * the slot definitions into one grid per slot type. build emits the page markup, connector line
 * sprites, the schema background, the slot contents and the event bindings, then starts an
 * animation that moves animated grids and their lines frame by frame. A move needs two client
 * events in order: Dropped records the target in pendingDrop, and the next SlotMouseDragCompleted
 * supplies the source, after which moveSlotToSlot puts the stack into an empty target. Moves
 * touching the attachment container publish lifecycle events on the global event bus, and every
 * successful move re-sends all grid contents.
 */
package com.quadara.hygunsplugin.ui.pages;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.hytale.I18nUtil;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.support.hytale.UIHelper;
import com.dalvania.core.ui.animation.UiAnimationRunner;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.attachments.AttachmentTypeDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.AttachmentTypeRegistry;
import com.quadara.hygunsplugin.content.settings.WeaponAttachmentSettings;
import com.quadara.hygunsplugin.events.AttachmentContainerChangedEvent;
import com.quadara.hygunsplugin.events.AttachmentInstalledEvent;
import com.quadara.hygunsplugin.events.AttachmentLifecycleEvent;
import com.quadara.hygunsplugin.events.AttachmentMovedEvent;
import com.quadara.hygunsplugin.events.AttachmentRemovedEvent;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerWindow;
import com.quadara.hygunsplugin.ui.pages.attachments.AttachmentGridBinding;
import com.quadara.hygunsplugin.ui.pages.attachments.AttachmentUiLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Attachment editor page for a weapon's attachment slots.
 */
public final class AttachmentInventoryPage extends InteractiveCustomUIPage<AttachmentInventoryPage.UIEventData> {
    /**
     * Prefix added by pathPageRelated, so LAYOUT resolves to "Pages/AttachmentInventoryPage.ui".
     */
    private static final String PAGES_PATH = "Pages/";
    private static final String LAYOUT = pathPageRelated("AttachmentInventoryPage.ui");
    private static final String WILDCARD_ICON = "Attachments/wildcard.png";

    /**
     * The client echoes these strings in the Type field of each bound event, and handleDataEvent
     * switches on them to pick the branch.
     */
    private static final String TYPE_DROPPED = "Dropped";
    private static final String TYPE_DRAG_COMPLETED = "SlotMouseDragCompleted";
    /**
     * Attachment grid ids are this prefix plus a zero-based group index, e.g. AttachmentGrid0,
     * while the player grid has a fixed id. With a leading '#' each id also serves as the element
     * selector.
     */
    private static final String GRID_ATTACHMENT_PREFIX = "AttachmentGrid";
    private static final String GRID_PLAYER = "PlayerGrid";
    /**
     * Container element that receives the inline line sprites and attachment grids, and whose
     * background shows the weapon schema image.
     */
    private static final String SCHEMA_SELECTOR = "#WeaponSchema";
    private static final String LINE_TEXTURE = "Pages/AttachmentsUI/Line.png";
    /**
     * Handed to UiAnimationRunner.Spec together with the duration and timing taken from the
     * settings.
     */
    private static final long LINE_ANIMATION_INITIAL_DELAY_MS = 50L;
    private static final long LINE_ANIMATION_FRAME_MS = 4L;

    private final PlayerRef playerRef;
    private final AttachmentContainerWindow window;
    /**
     * Unmodifiable copy of the caller's list, reused as the slot list carried by every published
     * event.
     */
    private final List<AttachmentContainerAccess.SlotDefinition> slots;
    @Nullable
    private final WeaponAttachmentSettings attachmentSettings;
    /**
     * Keyed by grid id in the order each slot type first appears, so iteration order fixes both
     * the markup order and the grid numbering.
     */
    private final Map<String, AttachmentGridBinding> attachmentGridBindings;
    private final AttachmentUiLayout attachmentLayout;

    /**
     * Target recorded by the latest Dropped event. The next drag-completed event consumes and
     * clears it, and it is null while no drop is waiting.
     */
    @Nullable
    private PendingDrop pendingDrop;
    /**
     * Kept so a rebuild or a dismiss can cancel the running animation; null when none is running.
     */
    @Nullable
    private UiAnimationRunner.Handle animationHandle;

    public AttachmentInventoryPage(
            @Nonnull PlayerRef playerRef,
            @Nonnull AttachmentContainerWindow window,
            @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots,
            @Nullable WeaponAttachmentSettings attachmentSettings
    ) {
        // Incoming event payloads are decoded with UIEventData.CODEC into the fields
        // handleDataEvent reads.
        super(playerRef, CustomPageLifetime.CanDismiss, UIEventData.CODEC);
        this.playerRef = playerRef;
        this.window = window;
        this.slots = List.copyOf(slots);
        this.attachmentSettings = attachmentSettings;
        // The grid bindings must exist before the layout is built, because the layout receives
        // them.
        this.attachmentGridBindings = attachmentGridBindings(this.slots);
        // Without settings the layout gets an empty supported-attachments map.
        this.attachmentLayout = new AttachmentUiLayout(
                attachmentSettings != null ? attachmentSettings.supportedAttachments() : Map.of(),
                attachmentGridBindings.values()
        );
    }

    @Override
    public void build(
            Ref<EntityStore> ref,
            UICommandBuilder commandBuilder,
            UIEventBuilder eventBuilder,
            Store<EntityStore> store
    ) {
        // The base layout goes first because every inline append below targets its #WeaponSchema
        // element.
        commandBuilder.append(LAYOUT);
        // Only bindings for which the layout yields line points get a line sprite. Lines are
        // appended before any grid, and both use near-zero progress, which is the animation's
        // starting pose.
        for (AttachmentGridBinding binding : attachmentGridBindings.values()) {
            String line = attachmentLineUi(binding, 0.001D);
            if (line != null) {
                commandBuilder.appendInline(SCHEMA_SELECTOR, line);
            }
        }
        for (AttachmentGridBinding binding : attachmentGridBindings.values()) {
            commandBuilder.appendInline(SCHEMA_SELECTOR, attachmentGridUi(binding, 0.0D));
        }
        // Does nothing when no schema image is configured.
        applyWeaponSchema(commandBuilder);

        // May be null. playerSlots then sizes the player grid from whatever containers
        // PlayerInventoryAccess returns, counting a missing one as capacity 0.
        Player player = store.getComponent(ref, Player.getComponentType());
        refreshGrids(commandBuilder, player);

        // Every grid gets both bindings so a drag can start or end on any of them. The Grid value
        // in the event data tells handleDataEvent which grid raised it.
        for (AttachmentGridBinding binding : attachmentGridBindings.values()) {
            addDropBinding(eventBuilder, binding.selector(), binding.gridId());
            addDragCompletedBinding(eventBuilder, binding.selector(), binding.gridId());
        }
        addDropBinding(eventBuilder, "#" + GRID_PLAYER, GRID_PLAYER);
        addDragCompletedBinding(eventBuilder, "#" + GRID_PLAYER, GRID_PLAYER);
        // Runs on every build. startLineAnimation cancels any earlier run first, so repeated
        // builds never leave two animations sending updates.
        startLineAnimation();
    }

    /**
     * Normalises backslashes to '/', trims, and adds "Pages/" unless the result already starts
     * with it: " Weapons\Rifle.png" becomes "Pages/Weapons/Rifle.png", and "Pages/X.ui" stays
     * unchanged. Null or blank input is returned as given.
     */
    private static String pathPageRelated(String path) {
        if (path == null || path.isBlank()) {
            return path;
        }
        String normalized = path.replace('\\', '/').trim();
        if (normalized.startsWith(PAGES_PATH)) {
            return normalized;
        }
        return PAGES_PATH + normalized;
    }

    /**
     * The Dropped event fires on the grid where the item is released, so its Grid and slot data
     * describe the target of the move.
     */
    private static void addDropBinding(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector, @Nonnull String grid) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Dropped,
                selector,
                new EventData().append(UIEventData.KEY_TYPE, TYPE_DROPPED)
                        .append(UIEventData.KEY_GRID, grid),
                false
        );
    }

    /**
     * Returns null when the layout has no line for this binding, and build then skips the sprite.
     */
    @Nullable
    private String attachmentLineUi(@Nonnull AttachmentGridBinding binding, double progress) {
        AttachmentUiLayout.LinePoints points = attachmentLayout.linePoints(binding);
        if (points == null) {
            return null;
        }
        return lineSpriteUi(lineId(binding), points.start(), points.end(), progress);
    }

    /**
     * Builds the markup for a single-frame sprite of the line texture. Its left, top, width (the
     * line length) and rotation angle come from the layout geometry at the given progress, and its
     * height is fixed at 2.
     */
    @Nonnull
    private static String lineSpriteUi(
            @Nonnull String id,
            @Nonnull AttachmentUiLayout.Point start,
            @Nonnull AttachmentUiLayout.Point end,
            double progress
    ) {
        AttachmentUiLayout.LineGeometry geometry = AttachmentUiLayout.lineGeometry(start, end, progress);
        return String.join("\n",
                "Sprite #" + id + " {",
                "  TexturePath: \"" + LINE_TEXTURE + "\";",
                "  Frame: (Width: 64, Height: 2, PerRow: 1, Count: 1);",
                "  FramesPerSecond: 1;",
                "  Anchor: (Left: " + uiNumber(geometry.left()) + ", Top: " + uiNumber(geometry.top())
                        + ", Width: " + uiNumber(geometry.length()) + ", Height: 2);",
                "  Angle: " + uiNumber(geometry.angle()) + ";",
                "}",
                ""
        );
    }

    /**
     * Skips starting when there are no grids or none of them is animated. Otherwise each frame
     * callback receives the current progress and pushes new anchors.
     */
    private void startLineAnimation() {
        cancelLineAnimation();
        if (attachmentGridBindings.isEmpty() || !attachmentLayout.hasAnimatedBindings(attachmentGridBindings.values())) {
            return;
        }
        animationHandle = UiAnimationRunner.run(
                new UiAnimationRunner.Spec(
                        animationDurationSeconds(),
                        animationTiming(),
                        LINE_ANIMATION_INITIAL_DELAY_MS,
                        LINE_ANIMATION_FRAME_MS
                ),
                progress -> {
                    // A fresh builder per frame holds only anchor changes and is sent as a partial
                    // update, so slot contents are not re-sent while animating.
                    UICommandBuilder commandBuilder = new UICommandBuilder();
                    for (AttachmentGridBinding binding : attachmentGridBindings.values()) {
                        // Non-animated grids keep the placement written into their markup at build
                        // time.
                        if (!attachmentLayout.isAnimated(binding)) {
                            continue;
                        }
                        setGridAnchor(commandBuilder, binding, attachmentLayout.placement(binding, progress));
                        // The line's end points are fixed per binding; only the progress changes
                        // its drawn geometry each frame.
                        AttachmentUiLayout.LinePoints points = attachmentLayout.linePoints(binding);
                        if (points != null) {
                            setLineAnchor(commandBuilder, lineId(binding),
                                    AttachmentUiLayout.lineGeometry(points.start(), points.end(), progress));
                        }
                    }
                    sendUpdate(commandBuilder, null, false);
                }
        );
    }

    /**
     * Uses the settings value when settings exist, otherwise the class default; animationTiming
     * below follows the same rule.
     */
    private double animationDurationSeconds() {
        return attachmentSettings != null ? attachmentSettings.weaponSchemaAnimationDuration() : WeaponAttachmentSettings.DEFAULT_SCHEMA_ANIMATION_DURATION;
    }

    private String animationTiming() {
        return attachmentSettings != null ? attachmentSettings.weaponSchemaAnimationTiming() : WeaponAttachmentSettings.DEFAULT_SCHEMA_ANIMATION_TIMING;
    }

    /**
     * Reads the field once so the handle that is cancelled is the same one that is then cleared.
     */
    private void cancelLineAnimation() {
        UiAnimationRunner.Handle handle = animationHandle;
        if (handle != null) {
            handle.cancel();
            animationHandle = null;
        }
    }

    /**
     * Layout values are doubles, but anchors take integers, so each value is rounded with
     * Math.round: 12.5 becomes 13 and 12.49 becomes 12.
     */
    private static void setGridAnchor(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull AttachmentGridBinding binding,
            @Nonnull AttachmentUiLayout.GridPlacement placement
    ) {
        UIHelper.setAnchor(
                commandBuilder,
                binding.selector(),
                UIHelper.Placement.of(
                        (int) Math.round(placement.left()),
                        (int) Math.round(placement.top()),
                        (int) Math.round(placement.width()),
                        (int) Math.round(placement.height())
                )
        );
    }

    /**
     * Height comes from AttachmentUiLayout.LINE_THICKNESS here, while the initial sprite markup
     * hard-codes 2.
     */
    private static void setLineAnchor(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String id,
            @Nonnull AttachmentUiLayout.LineGeometry geometry
    ) {
        UIHelper.setAnchor(
                commandBuilder,
                "#" + id,
                UIHelper.Placement.of(
                        (int) Math.round(geometry.left()),
                        (int) Math.round(geometry.top()),
                        (int) Math.round(geometry.length()),
                        AttachmentUiLayout.LINE_THICKNESS
                )
        );
    }

    /**
     * For grid AttachmentGrid0 the line element id is AttachmentGrid0Line. build and the animation
     * frames must derive it the same way to address the same sprite.
     */
    private static String lineId(@Nonnull AttachmentGridBinding binding) {
        return binding.gridId() + "Line";
    }

    /**
     * Values within 0.0001 of a whole number print as integers, e.g. 12.00004 gives "12". Others
     * print with three decimals using Locale.ROOT, so 3.14159 gives "3.142" with a '.' separator
     * whatever the server locale.
     */
    private static String uiNumber(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * SlotMouseDragCompleted fires on the grid the drag started from, so it supplies the source
     * grid, slot and item id of the move.
     */
    private static void addDragCompletedBinding(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector, @Nonnull String grid) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.SlotMouseDragCompleted,
                selector,
                new EventData().append(UIEventData.KEY_TYPE, TYPE_DRAG_COMPLETED)
                        .append(UIEventData.KEY_GRID, grid),
                false
        );
    }

    /**
     * Emits an ItemGrid whose anchor comes from the layout placement at the given progress.
     * SlotsPerRow equals the slot count, so all of a binding's slots sit in one row.
     */
    private String attachmentGridUi(@Nonnull AttachmentGridBinding binding, double progress) {
        // Clamped to at least 1 so a binding without slots still yields a valid SlotsPerRow.
        int count = Math.max(1, binding.slots().size());
        AttachmentUiLayout.GridPlacement placement = attachmentLayout.placement(binding, progress);
        return String.join(
                "\n",
                "ItemGrid #" + binding.gridId() + " {",
                "  Anchor: (Width: " + uiNumber(placement.width()) + ", Height: " + uiNumber(placement.height())
                        + ", Left: " + uiNumber(placement.left()) + ", Top: " + uiNumber(placement.top()) + ");",
                "  SlotsPerRow: " + count + ";",
                "  Style: ItemGridStyle(SlotSpacing: 8, SlotSize: 74, SlotIconSize: 64, "
                        + "SlotBackground: \"Pages/AttachmentsUI/AttachmentSlot.png\", "
                        + "QuantityPopupSlotOverlay: \"Pages/AttachmentsUI/QuantityPopupSlotOverlay.png\", "
                        + "BrokenSlotBackgroundOverlay: \"Pages/AttachmentsUI/SlotItemBrokenCracksOverlay.png\", "
                        + "BrokenSlotIconOverlay: \"Pages/AttachmentsUI/SlotItemBrokenIconOverlay.png\", "
                        + "DefaultItemIcon: \"Pages/AttachmentsUI/UnknownItemIcon.png\", "
                        + "DurabilityBar: \"Pages/AttachmentsUI/DurabilityBar.png\", "
                        + "DurabilityBarBackground: \"Pages/AttachmentsUI/DurabilityBarBackground.png\", "
                        + "DurabilityBarAnchor: (Bottom: 10, Left: 13, Width: 48, Height: 2), "
                        + "DurabilityBarColorStart: #a63232, DurabilityBarColorEnd: #63b649, "
                        + "EphemeralIconPatch: \"Pages/AttachmentsUI/CursedSpiral.png\", "
                        + "EphemeralIconAnchor: (Bottom: 67, Left: 46, Width: 21, Height: 21));",
                "  Background: (Color: #202c3b(0), Anchor: (Right: 8));",
                "  HitTestVisible: true;",
                "  AreItemsDraggable: true;",
                "  AllowMaxStackDraggableItems: true;",
                "}",
                ""
        );
    }

    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Stops the frame updates once the page is closed.
        cancelLineAnimation();
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull UIEventData data
    ) {
        // Events without a type, or arriving when the entity has no Player component, are ignored.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null || data.type == null) {
            return;
        }
        MoveResult result = switch (data.type) {
            case TYPE_DROPPED -> {
                // Only remembers the target, replacing any earlier unmatched drop; nothing moves
                // until the drag-completed event arrives.
                pendingDrop = data.pendingDrop();
                yield MoveResult.UNCHANGED;
            }
            case TYPE_DRAG_COMPLETED -> completePendingDrop(player, data);
            default -> MoveResult.UNCHANGED;
        };

        // Unchanged results send no update, so the client's own view of a rejected drag is left as
        // the client has it.
        if (!result.changed()) {
            return;
        }
        // The container-changed event is published only after its individual lifecycle events, and
        // only when there are any. Moves between two player slots change the grids but publish
        // nothing.
        if (!result.events().isEmpty()) {
            for (AttachmentLifecycleEvent event : result.events()) {
                EventBus.global().publish(event);
            }
            EventBus.global().publish(new AttachmentContainerChangedEvent(
                    playerRef,
                    attachmentContainer(),
                    slots,
                    result.events()
            ));
        }

        // Re-sends every attachment grid and the whole player grid, not just the two slots
        // involved.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refreshGrids(commandBuilder, player);
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * Events need the concrete container type, so a window backed by any other container makes
     * this throw IllegalStateException.
     */
    @Nonnull
    private ItemStackItemContainer attachmentContainer() {
        ItemContainer container = window.getItemContainer();
        if (container instanceof ItemStackItemContainer attachmentContainer) {
            return attachmentContainer;
        }
        throw new IllegalStateException("Attachment window is not backed by an ItemStackItemContainer");
    }

    /**
     * Without settings or with a blank schema path no background is set. Otherwise the path gets
     * the "Pages/" prefix and the configured size.
     */
    private void applyWeaponSchema(@Nonnull UICommandBuilder commandBuilder) {
        String schema = attachmentSettings != null ? attachmentSettings.weaponSchema() : null;
        if (schema == null || schema.isBlank()) {
            return;
        }
        setAttachmentImageBackground(
                commandBuilder,
                pathPageRelated(schema),
                attachmentSettings.weaponSchemaWidth(),
                attachmentSettings.weaponSchemaHeight()
        );
    }

    /**
     * Width and height are clamped to at least 1, so a zero or negative setting still yields a
     * 1-pixel placement at the container's origin.
     */
    private static void setAttachmentImageBackground(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String path,
            int width,
            int height
    ) {
        UIHelper.setBackground(
                commandBuilder,
                SCHEMA_SELECTOR,
                path,
                UIHelper.Placement.of(0, 0, Math.max(1, width), Math.max(1, height))
        );
    }

    /**
     * The attachment grids are written first, then the player grid.
     */
    private void refreshGrids(@Nonnull UICommandBuilder commandBuilder, @Nullable Player player) {
        for (AttachmentGridBinding binding : attachmentGridBindings.values()) {
            setAttachmentSlots(commandBuilder, binding, attachmentSlots(binding));
        }
        setPlayerSlots(commandBuilder, playerSlots(player));
    }

    /**
     * Grid position i shows the container slot named by the binding's i-th definition. An empty
     * slot shows a placeholder with the slot's name and type icon instead of an item.
     */
    private ItemGridSlot[] attachmentSlots(@Nonnull AttachmentGridBinding binding) {
        ItemGridSlot[] gridSlots = new ItemGridSlot[binding.slots().size()];
        for (int i = 0; i < binding.slots().size(); i++) {
            AttachmentContainerAccess.SlotDefinition slot = binding.slots().get(i);
            ItemStack stack = window.getItemContainer().getItemStack(slot.index());
            gridSlots[i] = ItemStack.isEmpty(stack) ? attachmentSlot(slot) : itemSlot(stack);
        }
        return gridSlots;
    }

    /**
     * Builds the position-to-container-index map, e.g. a binding over container slots 3 and 5
     * gives [3, 5].
     */
    private static void setAttachmentSlots(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull AttachmentGridBinding binding,
            @Nonnull ItemGridSlot[] slots
    ) {
        int[] inventoryIndices = new int[binding.slots().size()];
        for (int i = 0; i < binding.slots().size(); i++) {
            inventoryIndices[i] = binding.slots().get(i).index();
        }
        setSlotsWithInventoryIndices(commandBuilder, binding.selector() + ".Slots", slots, inventoryIndices);
    }

    private static void setPlayerSlots(@Nonnull UICommandBuilder commandBuilder, @Nonnull ItemGridSlot[] slots) {
        setPlayerSlotsWithInventoryIndices(commandBuilder, "#" + GRID_PLAYER + ".Slots", slots);
    }

    /**
     * Sends slot data along with each slot's InventorySlotIndex. When the BSON route is
     * unavailable, the slots go out without indices.
     */
    private static void setSlotsWithInventoryIndices(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String selector,
            @Nonnull ItemGridSlot[] slots,
            @Nonnull int[] inventoryIndices
    ) {
        if (!UIHelper.setBsonValueAvailable()) {
            commandBuilder.set(selector, slots);
            return;
        }
        // Each slot is encoded with the ItemGridSlot codec, and only results that are BSON
        // documents get the extra InventorySlotIndex field.
        BsonArray encoded = new BsonArray();
        for (int i = 0; i < slots.length; i++) {
            BsonValue value = ItemGridSlot.CODEC.encode(slots[i]);
            if (value instanceof BsonDocument document) {
                // Falls back to the grid position when the index array is shorter than the slot
                // array.
                int inventoryIndex = i < inventoryIndices.length ? inventoryIndices[i] : i;
                document.put("InventorySlotIndex", new BsonInt32(inventoryIndex));
            }
            encoded.add(value);
        }
        // If the raw BSON write fails, the slots are set normally and then each InventorySlotIndex
        // is patched separately by its array path.
        try {
            UIHelper.setBsonValue(commandBuilder, selector, encoded);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            commandBuilder.set(selector, slots);
            for (int i = 0; i < slots.length; i++) {
                int inventoryIndex = i < inventoryIndices.length ? inventoryIndices[i] : i;
                commandBuilder.set(selector + "[" + i + "].InventorySlotIndex", inventoryIndex);
            }
        }
    }

    /**
     * Storage slots come first, then the hotbar. With storage capacity 36 and hotbar capacity 9
     * the grid has 45 slots, and hotbar slot 2 sits at grid index 38. playerEndpoint maps indices
     * back the same way.
     */
    private static ItemGridSlot[] playerSlots(@Nullable Player player) {
        ItemContainer storage = PlayerInventoryAccess.getStorage(player);
        ItemContainer hotbar = PlayerInventoryAccess.getHotbar(player);
        int storageCapacity = capacity(storage);
        int hotbarCapacity = capacity(hotbar);
        ItemGridSlot[] gridSlots = new ItemGridSlot[storageCapacity + hotbarCapacity];
        for (short i = 0; i < storageCapacity; i++) {
            ItemStack stack = storage.getItemStack(i);
            // Empty slots become blank grid slots; occupied ones go through playerSlot for the
            // compatibility check.
            gridSlots[i] = ItemStack.isEmpty(stack) ? new ItemGridSlot() : playerSlot(stack);
        }
        for (short i = 0; i < hotbarCapacity; i++) {
            ItemStack stack = hotbar.getItemStack(i);
            gridSlots[storageCapacity + i] = ItemStack.isEmpty(stack) ? new ItemGridSlot() : playerSlot(stack);
        }
        return gridSlots;
    }

    /**
     * Player grid indices are simply the grid positions, matching the storage-then-hotbar layout.
     * Unlike the attachment grids, the failure fallback sets the slots without patching in
     * indices.
     */
    private static void setPlayerSlotsWithInventoryIndices(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String selector,
            @Nonnull ItemGridSlot[] slots
    ) {
        if (!UIHelper.setBsonValueAvailable()) {
            commandBuilder.set(selector, slots);
            return;
        }
        BsonArray encoded = new BsonArray();
        for (int i = 0; i < slots.length; i++) {
            BsonValue value = ItemGridSlot.CODEC.encode(slots[i]);
            if (value instanceof BsonDocument document) {
                document.put("InventorySlotIndex", new BsonInt32(i));
                // Applied only on the BSON route, so the fallback paths keep the overlay.
                patchPlayerSlotDocument(document);
            }
            encoded.add(value);
        }
        try {
            UIHelper.setBsonValue(commandBuilder, selector, encoded);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            commandBuilder.set(selector, slots);
        }
    }

    private static void patchPlayerSlotDocument(@Nonnull BsonDocument document) {
        // A missing IsItemIncompatible field counts as false, leaving the document untouched.
        if (!document.getBoolean("IsItemIncompatible", BsonBoolean.FALSE).getValue()) {
            return;
        }
        // Incompatible player items are shown without their overlay.
        document.remove("Overlay");
    }

    /**
     * Placeholder for an empty attachment slot: a translated name, an optional translated
     * description, and the slot type's icon when one resolves.
     */
    private static ItemGridSlot attachmentSlot(AttachmentContainerAccess.SlotDefinition slot) {
        ItemGridSlot gridSlot = new ItemGridSlot()
                .setName(I18nUtil.getTranslation(slot.name()));
        if (slot.description() != null) {
            gridSlot.setDescription(I18nUtil.getTranslation(slot.description()));
        }
        // Both flags are set whether or not an icon is found.
        gridSlot.setSkipItemQualityBackground(true);
        gridSlot.setActivatable(true);
        String icon = slotIcon(slot);
        if (icon != null && !icon.isBlank()) {
            gridSlot.setIcon(Value.of(new PatchStyle(Value.of(icon))));
        }
        return gridSlot;
    }

    /**
     * Shows a new stack rebuilt from the item id, quantity, durability and max durability, with
     * null passed for the last argument, rather than the container's own stack.
     */
    private static ItemGridSlot itemSlot(@Nonnull ItemStack stack) {
        ItemStack displayStack = new ItemStack(
                stack.getItemId(),
                stack.getQuantity(),
                stack.getDurability(),
                stack.getMaxDurability(),
                null
        );
        // Set on the display copy only; the stack held in the container is not touched.
        displayStack.setOverrideDroppedItemAnimation(true);
        ItemGridSlot gridSlot = new ItemGridSlot(displayStack);
        gridSlot.setActivatable(true);
        return gridSlot;
    }

    /**
     * Items not registered as attachments stay visible but are flagged incompatible, made
     * non-activatable and given a fixed explanatory description.
     */
    private static ItemGridSlot playerSlot(@Nonnull ItemStack stack) {
        ItemGridSlot gridSlot = itemSlot(stack);
        if (!AttachmentRegistry.isAttachment(stack.getItemId())) {
            gridSlot.setActivatable(false);
            gridSlot.setItemIncompatible(true);
            gridSlot.setDescription("Only attachments can be moved on this screen");
        }
        return gridSlot;
    }

    /**
     * Completes the move recorded by the last Dropped event once the drag-completed event
     * reports the same item stack id. The Dropped event gives the target slot, the
     * drag-completed event the source slot.
     */
    private MoveResult completePendingDrop(@Nullable Player player, @Nonnull UIEventData sourceData) {
        // Cleared before any check, so a drop that fails to match is discarded rather than kept
        // for a later drag.
        PendingDrop drop = pendingDrop;
        pendingDrop = null;
        if (drop == null || drop.itemStackId() == null || drop.itemStackId().isBlank()) {
            return MoveResult.UNCHANGED;
        }
        // Both events must carry the same item stack id, or the drop and drag are treated as
        // unrelated and nothing moves.
        if (!drop.itemStackId().equals(sourceData.itemStackId)) {
            return MoveResult.UNCHANGED;
        }

        MoveEndpoint source = endpoint(player, sourceData.grid, sourceData.slotIndex);
        MoveEndpoint target = endpoint(player, drop.targetGrid(), drop.targetSlotIndex());
        // The source slot must still hold an item whose id equals the event's id, while the target
        // only has to resolve to a valid endpoint. Emptiness and compatibility are checked in
        // moveSlotToSlot.
        if (!matchesEventItemStackId(source, drop.itemStackId()) || target == null) {
            return MoveResult.UNCHANGED;
        }
        return moveSlotToSlot(source, target);
    }

    /**
     * False for a missing endpoint or an empty slot; otherwise compares the slot's item id with
     * the event value.
     */
    private static boolean matchesEventItemStackId(@Nullable MoveEndpoint endpoint, @Nonnull String eventItemStackId) {
        if (endpoint == null) {
            return false;
        }
        ItemStack stack = endpoint.container().getItemStack(endpoint.slot());
        return !ItemStack.isEmpty(stack) && eventItemStackId.equals(stack.getItemId());
    }

    /**
     * A known attachment grid id wins; then the player grid id; any other or null grid yields
     * null.
     */
    @Nullable
    private MoveEndpoint endpoint(@Nullable Player player, @Nullable String grid, int slot) {
        AttachmentGridBinding binding = grid != null ? attachmentGridBindings.get(grid) : null;
        if (binding != null) {
            return attachmentEndpoint(binding, slot);
        }
        if (GRID_PLAYER.equals(grid)) {
            return playerEndpoint(player, slot);
        }
        return null;
    }

    /**
     * Bounds-checks the container index against the window container's capacity, returning null
     * when it is out of range.
     */
    @Nullable
    private MoveEndpoint attachmentEndpoint(int slot) {
        ItemContainer container = window.getItemContainer();
        if (slot < 0 || slot >= container.getCapacity()) {
            return null;
        }
        return new MoveEndpoint(container, (short) slot);
    }

    /**
     * Turns a grid position into a container index: for a binding over container slots [3, 5],
     * grid slot 1 maps to slot 5, and grid slot 2 is rejected.
     */
    @Nullable
    private MoveEndpoint attachmentEndpoint(@Nonnull AttachmentGridBinding binding, int slot) {
        if (slot < 0 || slot >= binding.slots().size()) {
            return null;
        }
        return attachmentEndpoint(binding.slots().get(slot).index());
    }

    /**
     * Moves a whole stack only into an empty target. An occupied target is rejected outright, so
     * there is no swap or merge.
     */
    private MoveResult moveSlotToSlot(@Nonnull MoveEndpoint source, @Nonnull MoveEndpoint target) {
        ItemStack stack = source.container().getItemStack(source.slot());
        if (ItemStack.isEmpty(stack)) {
            return MoveResult.UNCHANGED;
        }

        ItemStack existing = target.container().getItemStack(target.slot());
        if (!ItemStack.isEmpty(existing)) {
            return MoveResult.UNCHANGED;
        }
        // The target container must also accept the stack in that slot, which lets attachment slot
        // rules refuse items before anything is removed.
        if (!target.container().canAddItemStackToSlot(target.slot(), stack, true, true)) {
            return MoveResult.UNCHANGED;
        }

        // The source is emptied first. If the later set fails, the stack is written back to the
        // source so the item is not lost.
        SlotTransaction removeTransaction = source.container().removeItemStackFromSlot(source.slot());
        if (!removeTransaction.succeeded()) {
            return MoveResult.UNCHANGED;
        }

        ItemStackSlotTransaction addTransaction = target.container().setItemStackForSlot(target.slot(), stack);
        if (addTransaction.succeeded()) {
            // The events are built after the transfer, so their stack and slots reflect the
            // completed move.
            return new MoveResult(true, attachmentEvents(source, target, stack));
        }

        source.container().setItemStackForSlot(source.slot(), stack);
        return MoveResult.UNCHANGED;
    }

    @Nonnull
    private List<AttachmentLifecycleEvent> attachmentEvents(
            @Nonnull MoveEndpoint source,
            @Nonnull MoveEndpoint target,
            @Nonnull ItemStack stack
    ) {
        // Decides membership by reference identity with the window's container, not by grid id.
        boolean sourceAttachment = isAttachmentEndpoint(source);
        boolean targetAttachment = isAttachmentEndpoint(target);
        // Moves that touch only player containers yield no events.
        if (!sourceAttachment && !targetAttachment) {
            return List.of();
        }

        ItemStackItemContainer attachmentContainer = attachmentContainer();
        AttachmentDefinition attachment = AttachmentRegistry.getAttachment(stack.getItemId());
        // Player-to-attachment installs, attachment-to-player removes, and
        // attachment-to-attachment moves. Installed carries the target slot, Removed the source
        // slot.
        if (!sourceAttachment && targetAttachment) {
            return List.of(new AttachmentInstalledEvent(
                    playerRef,
                    attachmentContainer,
                    slots,
                    target.slot(),
                    stack,
                    attachment
            ));
        }
        if (sourceAttachment && !targetAttachment) {
            return List.of(new AttachmentRemovedEvent(
                    playerRef,
                    attachmentContainer,
                    slots,
                    source.slot(),
                    stack,
                    attachment
            ));
        }
        // Dropping an item back onto its own slot is a change with no event.
        if (source.slot() == target.slot()) {
            return List.of();
        }
        // Arguments go target slot first, then source slot.
        return List.of(new AttachmentMovedEvent(
                playerRef,
                attachmentContainer,
                slots,
                target.slot(),
                source.slot(),
                stack,
                attachment
        ));
    }

    private boolean isAttachmentEndpoint(@Nullable MoveEndpoint endpoint) {
        return endpoint != null && endpoint.container() == window.getItemContainer();
    }

    /**
     * Reverses the storage-then-hotbar layout: with storage capacity 36, grid slot 38 becomes
     * hotbar slot 2. When storage is null its capacity counts as 0, so every index is tried
     * against the hotbar.
     */
    @Nullable
    private static MoveEndpoint playerEndpoint(@Nullable Player player, int gridSlot) {
        if (gridSlot < 0) {
            return null;
        }
        ItemContainer storage = PlayerInventoryAccess.getStorage(player);
        int storageCapacity = capacity(storage);
        if (gridSlot < storageCapacity) {
            return storage != null ? new MoveEndpoint(storage, (short) gridSlot) : null;
        }

        ItemContainer hotbar = PlayerInventoryAccess.getHotbar(player);
        int hotbarSlot = gridSlot - storageCapacity;
        if (hotbar == null || hotbarSlot < 0 || hotbarSlot >= hotbar.getCapacity()) {
            return null;
        }
        return new MoveEndpoint(hotbar, (short) hotbarSlot);
    }

    /**
     * Treats a missing container as having no slots.
     */
    private static int capacity(@Nullable ItemContainer container) {
        return container != null ? container.getCapacity() : 0;
    }

    /**
     * Groups slots by type in first-seen order, then numbers the groups. Types [optic, muzzle,
     * optic] give AttachmentGrid0 with both optic slots and AttachmentGrid1 with the muzzle slot.
     */
    private static Map<String, AttachmentGridBinding> attachmentGridBindings(
            @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots
    ) {
        LinkedHashMap<String, List<AttachmentContainerAccess.SlotDefinition>> grouped = new LinkedHashMap<>();
        for (AttachmentContainerAccess.SlotDefinition slot : slots) {
            grouped.computeIfAbsent(slot.type(), ignored -> new ArrayList<>()).add(slot);
        }
        LinkedHashMap<String, AttachmentGridBinding> out = new LinkedHashMap<>();
        int index = 0;
        for (Map.Entry<String, List<AttachmentContainerAccess.SlotDefinition>> entry : grouped.entrySet()) {
            // Post-increment: the first group gets index 0.
            String gridId = GRID_ATTACHMENT_PREFIX + index++;
            out.put(gridId, new AttachmentGridBinding(
                    gridId,
                    "#" + gridId,
                    entry.getKey(),
                    List.copyOf(entry.getValue())
            ));
        }
        return out;
    }

    /**
     * No icon for a blank type. The type "*" uses the wildcard image, and other types use their
     * registry icon with normalised separators, or none when the type is unknown or has no icon.
     */
    @Nullable
    private static String slotIcon(AttachmentContainerAccess.SlotDefinition slot) {
        if (slot.type() == null || slot.type().isBlank()) {
            return null;
        }
        if ("*".equals(slot.type())) {
            return WILDCARD_ICON;
        }
        AttachmentTypeDefinition type = AttachmentTypeRegistry.get(slot.type());
        if (type != null && type.icon() != null && !type.icon().isBlank()) {
            return customUiPath(type.icon());
        }
        return null;
    }

    /**
     * Only normalises separators and trims; unlike pathPageRelated, no "Pages/" prefix is added.
     */
    private static String customUiPath(String path) {
        return path == null ? null : path.replace('\\', '/').trim();
    }

    /**
     * Decoded payload of a client event. Type picks the branch, Grid and SlotIndex locate a slot,
     * and ItemStackId is compared with item ids.
     */
    public static final class UIEventData {
        private static final String KEY_TYPE = "Type";
        private static final String KEY_ITEM_STACK_ID = "ItemStackId";
        private static final String KEY_GRID = "Grid";
        private static final String KEY_SLOT_INDEX = "SlotIndex";
        private static final String KEY_SOURCE_ITEM_GRID_INDEX = "SourceItemGridIndex";

        /**
         * Each key maps one payload field to one field below. A key missing from a payload leaves
         * that field at its initial value.
         */
        public static final BuilderCodec<UIEventData> CODEC = BuilderCodec.builder(UIEventData.class, UIEventData::new)
                .append(
                        new KeyedCodec<>(KEY_TYPE, Codec.STRING),
                        (data, value) -> data.type = value,
                        data -> data.type
                )
                .add()
                .append(
                        new KeyedCodec<>(KEY_ITEM_STACK_ID, Codec.STRING),
                        (data, value) -> data.itemStackId = value,
                        data -> data.itemStackId
                )
                .add()
                .append(
                        new KeyedCodec<>(KEY_GRID, Codec.STRING),
                        (data, value) -> data.grid = value,
                        data -> data.grid
                )
                .add()
                .append(
                        new KeyedCodec<>(KEY_SLOT_INDEX, Codec.INTEGER),
                        (data, value) -> data.slotIndex = value,
                        data -> data.slotIndex
                )
                .add()
                .append(
                        new KeyedCodec<>(KEY_SOURCE_ITEM_GRID_INDEX, Codec.INTEGER),
                        (data, value) -> data.sourceItemGridIndex = value,
                        data -> data.sourceItemGridIndex
                )
                .add()
                .build();

        private String type;
        private String itemStackId;
        private String grid;
        /**
         * Defaults to -1 so an event without a slot index resolves to no endpoint, since every
         * endpoint lookup rejects negative slots.
         */
        private int slotIndex = -1;
        private int sourceItemGridIndex = -1;

        /**
         * Snapshot of this Dropped event's target grid, slot and item id, held until the matching
         * drag-completed event.
         */
        private PendingDrop pendingDrop() {
            return new PendingDrop(grid, slotIndex, itemStackId);
        }
    }

    private record PendingDrop(@Nullable String targetGrid, int targetSlotIndex, @Nullable String itemStackId) {
    }

    /**
     * A container plus a slot inside it. For player grids the slot is already translated from the
     * combined grid index into storage or hotbar space.
     */
    private record MoveEndpoint(ItemContainer container, short slot) {
    }

    private record MoveResult(boolean changed, @Nonnull List<AttachmentLifecycleEvent> events) {
        /**
         * Shared result for every rejected or no-op move.
         */
        private static final MoveResult UNCHANGED = new MoveResult(false, List.of());
    }

}
