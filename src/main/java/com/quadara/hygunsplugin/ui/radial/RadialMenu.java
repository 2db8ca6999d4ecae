package com.quadara.hygunsplugin.ui.radial;

import com.dalvania.core.support.hytale.UIHelper;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Generic radial selector that owns all menu state needed to operate one radial
 * UI from a player's point of view.
 *
 * <p>The menu is modelled as its own small subpage: the caller appends the radial
 * structure to dedicated selectors, registers listeners on icon children, and
 * forwards the resulting {@link RadialMenuEvent} values through
 * {@link #handleDataEvent(Ref, Store, RadialMenuEvent)}. It manages hover, pointer angle,
 * active selection, and pagination while outsourcing the actual clicked behavior to
 * per-item callbacks.
 *
 * @param <T> payload type associated with every visible item
 */
public final class RadialMenu<T> {
    /**
     * Selectors and properties below must exist in the appended layout; sync sets them all on
     * every full update.
     */
    private static final String ACTIVE_SELECTOR = "#RadialSegmentActive";
    private static final String HOVER_SELECTOR = "#RadialSegmentHover";
    private static final String POINTER_SELECTOR = "#RadialPointer";
    private static final String ICON_SELECTOR_FORMAT = "#Segment%dIcon";
    private static final String ICON_BACKGROUND_SELECTOR_FORMAT = "#Segment%dIcon.Background";
    private static final String ICON_ITEM_ID_SELECTOR_FORMAT = "#Segment%dIcon #Icon.ItemId";
    private static final String ICON_VISIBLE_SELECTOR_FORMAT = "#Segment%dIcon.Visible";
    private static final String PAGE_NAVIGATION_SELECTOR = "#PageNavigation";
    private static final String PREVIOUS_SELECTOR = "#Previous";
    private static final String NEXT_SELECTOR = "#Next";
    private static final String PAGE_COUNT_SELECTOR = "#PageCount";
    private static final long DEFAULT_POINTER_RETURN_DELAY_MS = 500L; // wait a bit before snapping pointer back

    private final PlayerRef playerRef;
    private final RadialMenuSettings settings;
    private final List<RadialMenuItem<T>> items;
    private final List<RadialMenuItem<T>> pageItems;

    private Consumer<UICommandBuilder> updateSink = builder -> {};
    private int hoverSegment = -1;
    private int pointerTargetSegment = -1;
    private String selectedItemId = "";
    private int page = 0;
    private double activeAngle = 0.0;
    private double hoverAngle = 0.0;
    private double pointerAngle = 0.0;
    private long pointerReturnDelayMs = DEFAULT_POINTER_RETURN_DELAY_MS;
    /**
     * Each scheduled return captures the value current at scheduling time and runs only if it
     * still matches.
     */
    private int pointerReturnGeneration = 0; // multiple delayed resets in a row? only the last one matters

    private RadialMenu(PlayerRef playerRef, int segments) {
        this.playerRef = Objects.requireNonNull(playerRef);
        this.settings = RadialMenuSettings.generated(segments);
        this.items = new ArrayList<>();
        // pageItems always holds exactly one entry per segment, padded with empty items.
        // refreshPageItems only overwrites entries, so sync can index every segment.
        this.pageItems = new ArrayList<>(Collections.nCopies(this.settings.segments(), RadialMenuItem.empty()));
    }

    /** Creates a menu instance bound to a specific viewing player. */
    public static <T> RadialMenu<T> generated(PlayerRef playerRef, int segments) {
        return new RadialMenu<>(playerRef, segments);
    }

    /** Returns the resolved layout/segment configuration used by this menu. */
    public RadialMenuSettings settings() {
        return settings;
    }

    /** Returns the currently hovered visible segment, or {@code -1} when nothing is hovered. */
    public int activeSegment() {
        return hoverSegment;
    }

    /** Returns the id of the currently hovered item, or an empty string when nothing is hovered. */
    public String activeId() {
        RadialMenuItem<T> item = activeItem();
        return item != null ? item.id() : "";
    }

    /** Returns the item behind the currently hovered segment on the visible page. */
    public RadialMenuItem<T> activeItem() {
        // An out-of-range or -1 hover yields the empty item rather than null.
        return hoverSegment >= 0 && hoverSegment < pageItems.size()
            ? pageItems.get(hoverSegment) : RadialMenuItem.empty();
    }

    /**
     * Sets the live-update sink used by later event handling. The sink receives raw
     * command builders so menu mutations can be routed into an already-open custom page.
     */
    public void setUpdateSink(Consumer<UICommandBuilder> updateSink) {
        this.updateSink = updateSink != null ? updateSink : builder -> {};
    }

    /** Currently has no effect. */
    public void setPointerAnimation(double durationSeconds, String timing) {
    }

    /** Sets how long the pointer stays snapped to the hovered segment after hover exits. */
    public void setPointerReturnDelay(long delayMs) {
        this.pointerReturnDelayMs = Math.max(0L, delayMs);
    }

    /** Builds the menu structure into the supplied root command builder. */
    public void build(UICommandBuilder commandBuilder) {
        // A freshly built layout shows no hover, so transient state is reset and the pointer rests
        // on the selected segment, or at 0 when none is visible.
        this.hoverSegment = -1;
        this.pointerTargetSegment = -1;
        this.hoverAngle = 0.0;
        snapPointerToSelected();
        // The layout must be appended before sync, because sync sets properties on elements the
        // layout defines.
        commandBuilder.append(settings.layout());
        sync(commandBuilder);
    }

    /** Builds the menu and registers its event listeners in one step. */
    public void build(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        build(commandBuilder);
        bindEvents(eventBuilder);
    }

    /**
     * Builds the menu into an existing parent selector instead of the root page.
     * This is the preferred path when embedding the selector into a larger custom page.
     */
    public void buildInto(String parentSelector, UICommandBuilder commandBuilder) {
        if (parentSelector == null || parentSelector.isBlank()) {
            build(commandBuilder);
            return;
        }

        // A blank parent falls back to the root build. Otherwise the order matches build: append
        // the layout, reset hover, then sync.
        commandBuilder.append(parentSelector, settings.layout());
        this.hoverSegment = -1;
        this.pointerTargetSegment = -1;
        this.hoverAngle = 0.0;
        snapPointerToSelected();
        sync(commandBuilder);
    }

    /**
     * Clears transient interaction state without changing the current global selected id.
     * Any pending pointer return is cancelled.
     */
    public void resetHover() {
        cancelPendingPointerReturn();
        this.hoverSegment = -1;
        this.pointerTargetSegment = -1;
    }

    /**
     * Marks the item with the given id as globally selected.
     * This survives page changes until a different selected id is provided.
     */
    public void setSelectedId(String selectedItemId) {
        String next = selectedItemId != null ? selectedItemId : "";
        // An unchanged id returns early and pushes no update.
        if (this.selectedItemId.equals(next)) {
            return;
        }

        this.selectedItemId = next;
        // The active highlight already marks the selected item, so a hover on that same item is
        // dropped.
        if (isSelected(activeItem())) {
            this.hoverSegment = -1;
        }
        updateActiveAngle();
        snapPointerToSelected();
        sendFullUpdate();
    }

    /** Builds the menu into a parent selector and registers the supporting event listeners. */
    public void buildInto(String parentSelector, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        buildInto(parentSelector, commandBuilder);
        bindEvents(eventBuilder);
    }

    /** Updates one item by absolute index; only indices below the segment count are accepted. */
    public void setSegment(int segment, RadialMenuItem<T> item) {
        if (segment < 0 || segment >= settings.segments()) {
            return;
        }

        // Pads items with empty entries up to segment+1 so the set call stays in bounds.
        ensureItemCapacity(segment + 1);
        items.set(segment, item != null ? item : RadialMenuItem.empty());
        refreshPageItems();
        sendFullUpdate();
    }

    /** Replaces all items and automatically clamps pagination back into a valid range. */
    public void setItems(List<RadialMenuItem<T>> nextItems) {
        items.clear();
        if (nextItems != null) {
            for (RadialMenuItem<T> item : nextItems) {
                items.add(item != null ? item : RadialMenuItem.empty());
            }
        }

        // Clamp before refreshing so the page offset never points past the new list. With 8
        // segments on page 2, a new list of 5 items moves back to page 0.
        clampPage();
        refreshPageItems();
        // Segment indices now refer to different items, so pointer target and hover are cleared.
        pointerTargetSegment = -1;
        setHover(-1);
        sendFullUpdate();
    }

    /** Moves the pointer to the hovered segment and highlights it unless it holds the selected item. */
    public void hoverSegment(int segment) {
        RadialMenuItem<T> item = itemAt(segment);
        // Empty segments clear hover and leave the pointer alone. The selected item moves the
        // pointer but gets no hover highlight.
        if (item != null && !item.isEmpty()) {
            // Stops a delayed return from an earlier exit from pulling the pointer off this
            // segment.
            cancelPendingPointerReturn();
            pointerTargetSegment = segment;
            setPointerTo(segment);
            if (!isSelected(item)) {
                setHover(segment);
                return;
            }
        }

        setHover(-1);
    }

    /** Clears hover only when the supplied segment is still the one currently active */
    public void clearHover(int segment) {
        // An exit can arrive after the next segment's enter. A stale exit must not wipe the newer
        // hover.
        if (hoverSegment == segment) {
            setHover(-1);
        }

        if (pointerTargetSegment == segment) {
            pointerTargetSegment = -1;
            // The return is delayed so moving across neighbouring segments does not snap the
            // pointer back in between.
            schedulePointerReturn();
        }
    }

    /** Invokes the click callback for the supplied visible segment. */
    public boolean clickSegment(int segment) {
        return clickSegment(segment, null, null);
    }

    /** Clicks the currently active hovered segment. */
    public boolean clickActive(Ref<EntityStore> ref, Store<EntityStore> store) {
        // hoverSegment is -1 while the selected item is hovered, so clicking that item this way
        // returns false.
        RadialMenuItem<T> item = activeItem();
        if (item == null || item.isEmpty()) {
            return false;
        }

        item.click(new RadialMenuClick<>(playerRef, ref, store, hoverSegment, item.value(), item.id()));
        return true;
    }

    private boolean clickSegment(int segment, Ref<EntityStore> ref, Store<EntityStore> store) {
        RadialMenuItem<T> item = itemAt(segment);
        if (item == null || item.isEmpty()) {
            return false;
        }

        item.click(new RadialMenuClick<>(playerRef, ref, store, segment, item.value(), item.id()));
        return true;
    }

    /**
     * Central entry point for custom page data events emitted by the radial layout.
     * Supports hover enter, hover exit, click, and pagination.
     */
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, RadialMenuEvent event) {
        if (event == null) {
            updateSink.accept(new UICommandBuilder());
            return;
        }

        int segment = event.index();
        if (RadialMenuEventBindings.ACTION_HOVER.equals(event.action())) {
            hoverSegment(segment);
            return;
        }

        if (RadialMenuEventBindings.ACTION_EXIT.equals(event.action())) {
            clearHover(segment);
            updateSink.accept(new UICommandBuilder());
            return;
        }

        if (RadialMenuEventBindings.ACTION_PREVIOUS.equals(event.action())) {
            previousPage();
            return;
        }

        if (RadialMenuEventBindings.ACTION_NEXT.equals(event.action())) {
            nextPage();
            return;
        }

        if (RadialMenuEventBindings.ACTION_CLICK.equals(event.action())) {
            // Moves pointer and highlight to the clicked segment even when no hover event preceded
            // the click.
            hoverSegment(segment);
            clickSegment(segment, ref, store);
            updateSink.accept(new UICommandBuilder());
            return;
        }

        updateSink.accept(new UICommandBuilder());
    }

    /** Pushes the full menu visual state into the supplied command builder. */
    public void sync(UICommandBuilder commandBuilder) {
        int selectedSegment = selectedSegment();
        // The active highlight hides when the selected item is not on the visible page. Its angle
        // then keeps the last activeAngle.
        commandBuilder.set(ACTIVE_SELECTOR + ".Visible", selectedSegment >= 0);
        commandBuilder.set(ACTIVE_SELECTOR + ".Angle",
            selectedSegment >= 0 ? segmentAngle(selectedSegment) : activeAngle);
        commandBuilder.set(HOVER_SELECTOR + ".Visible", hoverSegment >= 0);
        commandBuilder.set(HOVER_SELECTOR + ".Angle", hoverSegment >= 0 ? segmentAngle(hoverSegment) : hoverAngle);
        commandBuilder.set(POINTER_SELECTOR + ".Angle", pointerAngle);

        for (int i = 0; i < settings.segments(); i++) {
            RadialMenuItem<T> item = pageItems.get(i);
            RadialMenuIcon icon = item.icon();
            boolean hasIcon = icon != null && !icon.isEmpty();
            boolean itemIcon = icon != null && icon.itemIcon();
            commandBuilder.set(ICON_VISIBLE_SELECTOR_FORMAT.formatted(i), hasIcon);
            // Both icon properties are set every time, the unused one to null, so an icon from a
            // previous page or item never lingers.
            if (!hasIcon) {
                commandBuilder.setNull(ICON_BACKGROUND_SELECTOR_FORMAT.formatted(i));
                commandBuilder.setNull(ICON_ITEM_ID_SELECTOR_FORMAT.formatted(i));
            } else if (itemIcon) {
                commandBuilder.setNull(ICON_BACKGROUND_SELECTOR_FORMAT.formatted(i));
                commandBuilder.set(ICON_ITEM_ID_SELECTOR_FORMAT.formatted(i), icon.value());
            } else {
                commandBuilder.setNull(ICON_ITEM_ID_SELECTOR_FORMAT.formatted(i));
                UIHelper.setBackground(commandBuilder, ICON_SELECTOR_FORMAT.formatted(i), backgroundTexture(icon.value()), null);
            }
        }

        syncPageControls(commandBuilder);
    }

    private boolean isSelected(RadialMenuItem<T> item) {
        // A blank selected id never matches, so items with empty ids are never treated as
        // selected.
        return item != null && !item.isEmpty()
            && !selectedItemId.isBlank()
            && selectedItemId.equals(item.id());
    }

    private RadialMenuItem<T> itemAt(int segment) {
        return segment >= 0 && segment < pageItems.size()
            ? pageItems.get(segment) : RadialMenuItem.empty();
    }

    private int selectedSegment() {
        if (selectedItemId.isBlank()) {
            return -1;
        }

        for (int i = 0; i < pageItems.size(); i++) {
            if (isSelected(pageItems.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private double segmentAngle(int segment) {
        // Start angle of a segment. With 8 segments, segment 3 gives 3 * 45 = 135 degrees.
        return normalizeAngle(segment * (360.0 / settings.segments()));
    }

    private double pointerAngle(int segment) {
        double step = 360.0 / settings.segments();
        // The pointer aims at the segment's centre. With 8 segments, segment 3 gives 22.5 + 135 =
        // 157.5 degrees.
        return normalizeAngle((step * 0.5) + (segment * step));
    }

    private static String backgroundTexture(String texturePath) {
        // Backslashes become slashes, so a\b.png is sent as a/b.png.
        return texturePath == null ? "" : texturePath.replace("\\", "/");
    }

    private void setHover(int segment) {
        // Repeating the same segment sends nothing.
        if (hoverSegment == segment) {
            return;
        }

        hoverSegment = segment;
        if (segment < 0) {
            // hoverAngle is kept while hidden so sync reuses it for the invisible hover segment.
            setSegmentVisible(HOVER_SELECTOR, false);
            return;
        }

        hoverAngle = segmentAngle(segment);

        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set(HOVER_SELECTOR + ".Visible", true);
        commandBuilder.set(HOVER_SELECTOR + ".Angle", hoverAngle);
        updateSink.accept(commandBuilder);
    }

    private void setPointerTo(int segment) {
        pointerAngle = pointerAngle(segment);
        setPointerAngle(pointerAngle);
    }

    private void setPointerAngle(double angle) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set(POINTER_SELECTOR + ".Angle", normalizeAngle(angle));
        updateSink.accept(commandBuilder);
    }

    private void sendFullUpdate() {
        // Refreshes activeAngle before syncing so the active highlight matches the current page.
        updateActiveAngle();
        UICommandBuilder commandBuilder = new UICommandBuilder();
        sync(commandBuilder);
        updateSink.accept(commandBuilder);
    }

    private void nextPage() {
        int count = pageCount();
        // On the last page the page stays put, and only the controls are resent so the client's
        // button state is corrected.
        if (page + 1 >= count) {
            syncPageControlsUpdate();
            return;
        }

        page++;
        refreshPageItems();
        // Segment indices now name different items, so pending pointer returns, hover and pointer
        // target are all discarded.
        cancelPendingPointerReturn();
        setHover(-1);
        pointerTargetSegment = -1;
        updateActiveAngle();
        snapPointerToSelected();
        sendFullUpdate();
    }

    private void previousPage() {
        if (page <= 0) {
            syncPageControlsUpdate();
            return;
        }

        page--;
        refreshPageItems();
        cancelPendingPointerReturn();
        setHover(-1);
        pointerTargetSegment = -1;
        updateActiveAngle();
        snapPointerToSelected();
        sendFullUpdate();
    }

    private void updateActiveAngle() {
        int segment = selectedSegment();
        // When the selected item is off this page, the previous angle is kept rather than reset.
        if (segment < 0) {
            return;
        }
        activeAngle = segmentAngle(segment);
    }

    private void snapPointerToSelected() {
        int segment = selectedSegment();
        // Only updates the field. Callers push it through sync or sendFullUpdate afterwards.
        pointerAngle = segment >= 0 ? pointerAngle(segment) : 0.0;
    }

    private void schedulePointerReturn() {
        int generation = ++pointerReturnGeneration;
        if (pointerReturnDelayMs <= 0L) {
            returnPointerToSelected(generation);
            return;
        }

        // The delayed return runs on the player's world thread, where the menu's events arrive.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> playerRef.getReference().getStore().getExternalData().getWorld()
            .execute(() -> returnPointerToSelected(generation)), pointerReturnDelayMs, TimeUnit.MILLISECONDS);
    }

    private void cancelPendingPointerReturn() {
        pointerReturnGeneration++;
    }

    private void returnPointerToSelected(int generation) {
        // Skips when a newer schedule or cancel has happened, or when a segment is hovered again.
        if (generation != pointerReturnGeneration || hoverSegment >= 0) {
            return;
        }

        pointerTargetSegment = -1;
        int segment = selectedSegment();
        // With no selected item on this page, the pointer stays where it is.
        if (segment >= 0) {
            setPointerTo(segment);
        }
    }

    private void setSegmentVisible(String selector, boolean visible) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set(selector + ".Visible", visible);
        updateSink.accept(commandBuilder);
    }

    private static double normalizeAngle(double angle) {
        // Java's % keeps the sign, so -30 % 360 is -30, and adding 360 gives 330.
        double normalized = angle % 360.0;
        return normalized < 0.0 ? normalized + 360.0 : normalized;
    }

    private void refreshPageItems() {
        int segments = settings.segments();
        // With 8 segments, page 1 shows items 8 to 15. Slots past the list end get empty items.
        int offset = page * segments;
        for (int i = 0; i < segments; i++) {
            int sourceIndex = offset + i;
            RadialMenuItem<T> item = sourceIndex < items.size()
                ? items.get(sourceIndex) : RadialMenuItem.empty();
            pageItems.set(i, item != null ? item : RadialMenuItem.empty());
        }
    }

    private int pageCount() {
        int segments = settings.segments();
        // Rounds up: 17 items over 8 segments gives 3 pages. Never returns less than 1.
        return items.isEmpty() ? 1
            : Math.max(1, (items.size() + segments - 1) / segments);
    }

    private void clampPage() {
        // Keeps page within 0 to pageCount-1. Shrinking to one page forces page 0.
        page = Math.min(Math.max(0, page), Math.max(0, pageCount() - 1));
    }

    private void ensureItemCapacity(int capacity) {
        while (items.size() < capacity) {
            items.add(RadialMenuItem.empty());
        }
    }

    private void bindEvents(UIEventBuilder eventBuilder) {
        RadialMenuEventBindings.bind(eventBuilder, settings.segments());
    }

    private void syncPageControls(UICommandBuilder commandBuilder) {
        int count = pageCount();
        commandBuilder.set(PAGE_NAVIGATION_SELECTOR + ".Visible", count > 1);
        commandBuilder.set(PREVIOUS_SELECTOR + ".Disabled", count <= 1 || page <= 0);
        commandBuilder.set(NEXT_SELECTOR + ".Disabled", count <= 1 || (page + 1 >= count));
        // Shown 1-based, for example "2/3".
        commandBuilder.set(PAGE_COUNT_SELECTOR + ".Text", (page + 1) + "/" + count);
    }

    private void syncPageControlsUpdate() {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        syncPageControls(commandBuilder);
        updateSink.accept(commandBuilder);
    }
}
