/*
 * Tests RadialMenu through a small custom page, RadialPage, that owns a menu of 8 segments holding
 * 11 items, so the menu spans two pages: items 0 to 7, then items 8 to 10. Before each test the
 * old page is closed and a new one opened. send then posts a typed page event as JSON and returns
 * only the set commands sent to the client for RadialPage. Each click callback records the click
 * in CLICKS and marks the clicked item selected, which is what the active highlight assertions
 * observe.
 */
package com.quadara.hygunsplugin.ui.radial;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.PluginServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** A RadialMenu of 11 items (one with a texture icon) on 8 segments on a custom page, driven by typed page events on the console. */
class RadialMenuTest {
    private static PluginServer s;
    /**
     * Written by the menu's click callbacks and read by the tests; a copy-on-write list lets both
     * sides use it without locking.
     */
    private static final List<RadialMenuClick<Integer>> CLICKS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        s = new PluginServer();
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** Opens a fresh page with a fresh menu, as a caller would. */
    @BeforeEach
    void open() throws Exception {
        // Cleared for each test, so indexes into CLICKS refer only to this test's clicks.
        CLICKS.clear();
        // Closes any page left from a previous test before a new one is opened.
        s.command("close");
        // openCustomPage must report success, or the test fails before any event is sent.
        assertTrue(s.onWorld(() -> s.server.player().getPageManager().openCustomPage(
                s.server.playerRef().getReference(), s.server.world().getEntityStore().getStore(),
                new RadialPage(s.server.playerRef()))));
    }

    /** Sends the event to the page; returns what the client was told to set, "#Sel.Prop = value". */
    private static List<String> send(String json) throws Exception {
        // Keeps only lines with the page's set prefix and strips that prefix, leaving entries such
        // as #RadialSegmentHover.Visible = true.
        return s.command("page " + json).stream().filter(l -> l.startsWith("page RadialPage set "))
                .map(l -> l.substring("page RadialPage set ".length())).toList();
    }

    @Test
    void hoverShowsTheHighlightAndThePointer() throws Exception {
        List<String> hover = send("{\"Action\":\"hover\",\"Index\":\"2\"}");
        assertTrue(hover.contains("#RadialSegmentHover.Visible = true"), hover::toString);
        // Each of the 8 segments spans 360 / 8 = 45°, so segment 2's highlight sits at 2 × 45 =
        // 90.
        assertTrue(hover.contains("#RadialSegmentHover.Angle = 90.0"), hover::toString);
        // The pointer is half a segment further on: 90 + 45 / 2 = 112.5.
        assertTrue(hover.contains("#RadialPointer.Angle = 112.5"), hover::toString);
        // Leaving the segment only hides the highlight.
        assertEquals(List.of("#RadialSegmentHover.Visible = false"), send("{\"Action\":\"exit\",\"Index\":\"2\"}"));
    }

    @Test
    void nextAndPreviousChangeThePageAndItsCount() throws Exception {
        List<String> next = send("{\"Action\":\"next\",\"Index\":\"-1\"}");
        assertTrue(next.contains("#PageCount.Text = \"2/2\""), next::toString);
        // Page 2 begins at item 8.
        assertTrue(next.contains("#Segment0Icon #Icon.ItemId = \"Example_Item_8\""), next::toString);
        // Page 2 holds only items 8 to 10 in segments 0 to 2, so segment 3 shows no icon.
        assertTrue(next.contains("#Segment3Icon.Visible = false"), next::toString);
        assertTrue(send("{\"Action\":\"next\",\"Index\":\"-1\"}").contains("#PageCount.Text = \"2/2\""), "the last page stays");
        List<String> previous = send("{\"Action\":\"previous\",\"Index\":\"-1\"}");
        assertTrue(previous.contains("#PageCount.Text = \"1/2\""), previous::toString);
        assertTrue(previous.contains("#Segment0Icon #Icon.ItemId = \"Example_Item_0\""), previous::toString);
        // Item 3's texture path was given with a backslash, but the client receives it with a
        // forward slash.
        assertTrue(previous.contains("#Segment3Icon.Background = {\"TexturePath\": \"Attachments/wildcard.png\"}"), previous::toString);

        send("{\"Action\":\"next\",\"Index\":\"-1\"}");
        send("{\"Action\":\"click\",\"Index\":\"2\"}");
        // Segment 2 on page 2 is item 8 + 2 = 10.
        assertEquals("choice10", CLICKS.get(0).id(), "a click on page 2 names page 2's item");
    }

    @Test
    void aClickRunsTheCallbackAndANonNumericIndexIsIgnored() throws Exception {
        List<String> click = send("{\"Action\":\"click\",\"Index\":\"1\"}");
        assertEquals(1, CLICKS.size());
        assertEquals("choice1", CLICKS.get(0).id());
        // Each item's value is its index × 10, so item 1 gives 10.
        assertEquals(10, CLICKS.get(0).value());
        assertEquals(1, CLICKS.get(0).segment());
        assertTrue(click.contains("#RadialSegmentActive.Visible = true"), "the selected item gets the active highlight");

        // A non-numeric index sends no updates and runs no callback, for click and hover alike.
        assertEquals(List.of(), send("{\"Action\":\"click\",\"Index\":\"x\"}"));
        assertEquals(List.of(), send("{\"Action\":\"hover\",\"Index\":\"x\"}"));
        assertEquals(1, CLICKS.size());
    }

    static final class RadialPage extends InteractiveCustomUIPage<RadialMenuEvent> {
        private final RadialMenu<Integer> menu;

        RadialPage(PlayerRef playerRef) {
            super(playerRef, CustomPageLifetime.CanDismiss, RadialMenuEvent.CODEC);
            // 8 segments per page, so 11 items need two pages.
            menu = RadialMenu.generated(playerRef, 8);
            List<RadialMenuItem<Integer>> items = new ArrayList<>();
            for (int i = 0; i < 11; i++) {
                // Item 3 alone gets a texture icon, written with a backslash path; the rest show
                // item ids.
                RadialMenuIcon icon = i == 3 ? RadialMenuIcon.texture("Attachments\\wildcard.png") : RadialMenuIcon.item("Example_Item_" + i);
                items.add(RadialMenuItem.of("choice" + i, i * 10, icon, click -> {
                    CLICKS.add(click);
                    // Marking the clicked id as selected is what produces the active highlight on
                    // the next update.
                    menu.setSelectedId(click.id());
                }));
            }
            menu.setItems(items);
            // Menu changes after build reach the client as page updates through sendUpdate.
            menu.setUpdateSink(commands -> sendUpdate(commands, null, false));
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store) {
            // The page's layout and event bindings come entirely from the menu.
            menu.build(commands, events);
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, RadialMenuEvent event) {
            // Every typed event goes to the menu, which handles hover, exit, next, previous and
            // click as the tests exercise them.
            menu.handleDataEvent(ref, store, event);
        }
    }
}
