/*
 * Drives the attachment editor through console commands on one shared PluginServer, which loads
 * the example pack plus a temporary pack written in start. Each test holds items, opens the editor
 * with Ability1 and moves items between the player grid and the attachment grids with drag, which
 * sends the two page events of one client drag. Results are read back from the held stack's id and
 * metadata JSON, the hotbar slots, the debug command's effective stats and the page layout lines.
 * Every test that opens a page closes it, since a use is refused while another page is open.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.PluginServer;
import com.quadara.hygunsplugin.events.InputOverlayInvalidatedEvent;
import com.quadara.hygunsplugin.ui.pages.AttachmentInventoryPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The editor (rifle Ability1); a temp pack adds a slotless gun and one with a wildcard slot. Player grid 36+n = hotbar n. */
class AttachmentEditorTest {
    private static PluginServer server;

    @BeforeAll
    static void start() throws Exception {
        Path items = Files.createDirectories(Files.createTempDirectory("t7a").resolve("Server/Item/Items"));
        // Test_Pistol has the rifle's interactions but no AttachmentsDefinition, which is what
        // makes Ability1 fail on it.
        Files.writeString(items.resolve("Test_Pistol.json"), "{\"Interactions\":{\"Ability1\":\"Example_Rifle_Ability1\","
                + "\"Ability2\":\"Example_Rifle_Ability2\"},\"HyGuns\":{\"GunSettings\":{\"Ammo\":{\"Capacity\":6}}}}");
        // Test_Wild declares a wildcard slot "*" and a Grip slot pinned to BottomRight, the layout
        // the wildcard test checks.
        Files.writeString(items.resolve("Test_Wild.json"), "{\"Interactions\":{\"Ability1\":\"Example_Rifle_Ability1\"},\"HyGuns\":{\"GunSettings\":"
                + "{\"AttachmentsDefinition\":{\"Slots\":{\"*\":{\"Count\":1},\"Grip\":{\"Count\":1,\"LayoutPosition\":\"BottomRight\"}}}}}}");
        // Three parents up from Items is the temp directory, the pack root that holds
        // Server/Item/Items; the event class is the one the zoom-branch test reads back through
        // events.
        server = new PluginServer(List.of(Path.of("examples/pack"), items.getParent().getParent().getParent()),
                InputOverlayInvalidatedEvent.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static String use(String type) throws Exception {
        // Keeps the first line starting with "interaction " and returns its last word, so
        // "interaction Example_Rifle_Ability1 (Ability1) finished" yields "finished"; orElseThrow
        // fails the test if no such line appears.
        String line = server.command("use " + type).stream().filter(l -> l.startsWith("interaction ")).findFirst().orElseThrow();
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** As the client reports a drag: Dropped on the target, then drag-completed on the source. */
    private static void drag(String id, String fromGrid, int fromSlot, String toGrid, int toSlot) throws Exception {
        server.command("page {\"Type\":\"Dropped\",\"Grid\":\"" + toGrid + "\",\"SlotIndex\":" + toSlot + ",\"ItemStackId\":\"" + id + "\"}");
        server.command("page {\"Type\":\"SlotMouseDragCompleted\",\"Grid\":\"" + fromGrid + "\",\"SlotIndex\":" + fromSlot
                + ",\"ItemStackId\":\"" + id + "\"}");
    }

    private static String heldJson() throws Exception {
        return server.held().getMetadata().toJson();
    }

    private static String slot(int hotbar) throws Exception {
        // The hotbar is read on the world thread through onWorld; an empty stack becomes null, so
        // assertNull means the slot was emptied.
        ItemStack stack = server.onWorld(() -> server.hotbar().getItemStack((short) hotbar));
        return ItemStack.isEmpty(stack) ? null : stack.getItemId();
    }

    @Test
    void opensOnTheGunAndFailsWithoutSlotsOrWhileAnotherPageIsOpen() throws Exception {
        server.hold(new ItemStack("Test_Pistol"));
        // Test_Pistol declares no attachment slots, so the editor refuses to open.
        assertEquals("failed", use("Ability1"));

        server.hold(new ItemStack("Example_Rifle"));
        // While the page opened by Use is showing, Ability1 is refused; after close it finishes
        // and the custom page is the attachment page.
        assertEquals("finished", use("Use"), "the repair station opens");
        assertEquals("failed", use("Ability1"));
        server.command("close");
        assertEquals("finished", use("Ability1"));
        assertInstanceOf(AttachmentInventoryPage.class, server.server.player().getPageManager().getCustomPage());
        server.command("close");
    }

    @Test
    void aWildcardSlotOpensAndGridsSharingTheBottomRightCornerSitSideBySideInward() throws Exception {
        server.hold(new ItemStack("Test_Wild"));
        List<String> lines = server.command("use Ability1");
        assertTrue(lines.contains("interaction Example_Rifle_Ability1 (Ability1) finished"), lines::toString);
        // Grid0 is the grip at the corner and Grid1 the wildcard; 702 - 624 = 78, exactly one grid
        // width, so the second grid sits directly left of the first with no gap or overlap.
        assertTrue(lines.stream().anyMatch(l -> l.contains("#AttachmentGrid0 { Anchor: (Width: 78, Height: 74, Left: 702, Top: 346)")), "the grip at the corner");
        assertTrue(lines.stream().anyMatch(l -> l.contains("#AttachmentGrid1 { Anchor: (Width: 78, Height: 74, Left: 624, Top: 346)")), "the wildcard left of it");
        server.command("close");
    }

    @Test
    void installsRefusesAndRemovesChangingSettingsCapacityAndItemState() throws Exception {
        server.hold(new ItemStack("Example_Rifle"), new ItemStack("Example_Scope"), new ItemStack("Example_Grip"));
        use("Ability1");
        // Dropping the scope on grid 1, the grip slot, is refused and leaves it in hotbar 1.
        drag("Example_Scope", "PlayerGrid", 37, "AttachmentGrid1", 0);
        assertEquals("Example_Scope", slot(1), "a scope fits no grip slot");

        drag("Example_Scope", "PlayerGrid", 37, "AttachmentGrid0", 0);
        drag("Example_Grip", "PlayerGrid", 38, "AttachmentGrid1", 0);
        assertNull(slot(1));
        // With scope and grip the stats move from capacity 6, reload 1.5 s, cooldown 0.25 s,
        // spread 2, damage 10 to capacity 8, reload 1.2 s, cooldown 0.3 s, spread 0.5, damage 12,
        // and MaxAmmo in the metadata follows the capacity.
        assertTrue(heldJson().contains("\"MaxAmmo\": 8"), heldJson());
        assertTrue(String.join("\n", server.command("/hyguns debug")).contains("Effective: capacity 8, reload 6 in 1.2s, cooldown 0.3s, spread 0.5, count 1, damage 12"));
        server.command("close");
        // After close the held id is the state variant naming both installed attachments.
        assertEquals("*Example_Rifle_State_Scope_Grip", server.held().getItemId(), "both slots are visual");

        use("Ability1");
        // Dragging back out to player grid 40 and 41 puts the parts in hotbar 4 and 5 and restores
        // the base stats and the plain item id.
        drag("Example_Scope", "AttachmentGrid0", 0, "PlayerGrid", 40);
        drag("Example_Grip", "AttachmentGrid1", 0, "PlayerGrid", 41);
        assertEquals("Example_Scope", slot(4));
        assertTrue(heldJson().contains("\"MaxAmmo\": 6"), heldJson());
        assertTrue(String.join("\n", server.command("/hyguns debug")).contains("Effective: capacity 6, reload 6 in 1.5s, cooldown 0.25s, spread 2, count 1, damage 10"), "back to base");
        server.command("close");
        assertEquals("Example_Rifle", server.held().getItemId());
    }

    @Test
    void theTooltipIsWrittenWhenTheEditorClosesWithModifierLinesInFieldOrder() throws Exception {
        server.hold(new ItemStack("Example_Rifle"), new ItemStack("Example_Scope"));
        use("Ability1");
        drag("Example_Scope", "PlayerGrid", 37, "AttachmentGrid0", 0);
        // Display is absent while editing and written on close; the modifier keys must appear as
        // cooldown, spread, damage, and cooldown > 0 also proves that key exists, since indexOf
        // returns -1 when absent.
        assertFalse(heldJson().contains("\"Display\""), "no tooltip while the editor is open");
        server.command("close");
        String json = heldJson();
        int cooldown = json.indexOf("modifier.fire_cooldown");
        int spread = json.indexOf("modifier.projectile_spread");
        int damage = json.indexOf("modifier.projectile_damage");
        assertTrue(cooldown > 0 && cooldown < spread && spread < damage, json);
        // The scope alone raises damage from the base 10 to 12, shown as 12 with its delta (+2).
        assertTrue(json.contains("\"rawText\": \"12\"") && json.contains("\"rawText\": \"(+2)\""), "damage 12 with its delta: " + json);
    }

    @Test
    void anAttachmentInTheInventoryGetsItsTooltipOnASlotChange() throws Exception {
        server.hold(new ItemStack("Example_Rifle"), new ItemStack("Example_Grip"));
        // Changing the active slot is enough to write the tooltip onto the grip lying in hotbar 1,
        // without opening the editor.
        server.command("slot 2");
        String json = server.onWorld(() -> server.hotbar().getItemStack((short) 1)).getMetadata().toJson();
        assertTrue(json.contains("attachmentType.grip.description") && json.contains("modifier.projectile_spread"), json);
    }

    @Test
    void attachmentsInstalledBranchesOnTheInstalledTypes() throws Exception {
        server.hold(new ItemStack("Example_Rifle"), new ItemStack("Example_Scope"), new ItemStack("Example_Grip"));
        use("Ability1");
        drag("Example_Grip", "PlayerGrid", 38, "AttachmentGrid1", 0);
        server.command("close");
        // Events are cleared so only what the next Ability2 raises is checked; with only a grip
        // the AttachmentsInstalled [Scope] branch fails and no overlay event is raised.
        server.clearEvents();
        assertEquals("failed", use("Ability2"), "Ability2 is AttachmentsInstalled [Scope] -> ToggleZoom");
        assertEquals(List.of(), server.events(InputOverlayInvalidatedEvent.class), "a grip is no scope: the zoom never ran");
        use("Ability1");
        drag("Example_Scope", "PlayerGrid", 37, "AttachmentGrid0", 0);
        server.command("close");
        // With the scope added Ability2 finishes; the second Ability2 toggles the zoom off again.
        assertEquals("finished", use("Ability2"), "scoped: the zoom runs");
        use("Ability2");
    }
}
