/*
 * Exercises the weapon repair station on one shared PluginServer with the example pack: each test
 * holds a rifle and scrap, opens the station through Use and drags the rifle into the weapon grid,
 * whose reply lines carry the quote. Repairs then advance by server ticks. The outcome is read
 * from the rifle's durability, the scrap left in hotbar 1 and whether the player entity still has
 * a repair job component. Each test closes the station at the end so the rifle returns to its
 * slot.
 */
package com.quadara.hygunsplugin.gameplay.durability;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.PluginServer;
import com.quadara.hygunsplugin.runtime.components.WeaponRepairJobComponent;
import com.quadara.hygunsplugin.ui.pages.WeaponRepairStationPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The repair station of examples/pack: Example_Rifle (100 durability) costs 4 Example_Scrap and 4 s when broken. */
class RepairStationTest {
    private static PluginServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new PluginServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Holds the rifle at 25/100 (hotbar 0, player grid 45) and the scrap, opens the station and drags the rifle in. */
    private static String open(ItemStack rifle, int scrap) throws Exception {
        server.hold(rifle, new ItemStack("Example_Scrap").withQuantity(scrap));
        server.command("use Use");
        assertInstanceOf(WeaponRepairStationPage.class, server.server.player().getPageManager().getCustomPage());
        // The Dropped on WeaponGrid comes before the drag-completed on the source slot, and only
        // the second command's lines are returned as the quote.
        server.command("page {\"Type\":\"Dropped\",\"Grid\":\"WeaponGrid\",\"SlotIndex\":0,\"ItemStackId\":\"Example_Rifle\"}");
        return String.join("\n", server.command(
                "page {\"Type\":\"SlotMouseDragCompleted\",\"Grid\":\"PlayerGrid\",\"SlotIndex\":45,\"ItemStackId\":\"Example_Rifle\"}"));
    }

    private static ItemStack damaged() {
        // 25 of 100 durability is 0.75 damaged, so the quote asks 0.75 x 4 = 3 scrap and 0.75 x 4
        // s = 3.0 s.
        return new ItemStack("Example_Rifle", 1, 25, 100, null);
    }

    private static int scrap() throws Exception {
        // Scrap sits in hotbar 1; an empty slot counts as 0 rather than failing on a missing
        // stack.
        ItemStack stack = server.onWorld(() -> server.hotbar().getItemStack((short) 1));
        return ItemStack.isEmpty(stack) ? 0 : stack.getQuantity();
    }

    private static boolean jobRunning() throws Exception {
        // A running repair is a WeaponRepairJobComponent on the player's entity, looked up on the
        // world thread.
        return server.onWorld(() -> server.server.playerRef().getReference().getStore().getComponent(
                server.server.playerRef().getReference(), WeaponRepairJobComponent.getComponentType()) != null);
    }

    @Test
    void quotesTheDamagedGunAndRepairsItAfterItsTimeTakingTheMaterials() throws Exception {
        String quote = open(damaged(), 5);
        assertTrue(quote.contains("#DurabilityText.Text = \"25 / 100\""), quote);
        assertTrue(quote.contains("#Amount.Text = \"3 / 3\""), "0.75 damage of 4 scrap: " + quote);
        assertTrue(quote.contains("Ready: repair takes 3.0 s."), quote);
        assertTrue(quote.contains("#RepairButton.Disabled = false"), quote);
        assertTrue(ItemStack.isEmpty(server.held()), "the rifle left the hotbar for the station");

        server.command("page {\"Type\":\"Repair\"}");
        assertTrue(jobRunning());
        // 40 ticks stay short of the quoted 3.0 s, so no scrap is taken; 25 more complete it,
        // taking 3 of the 5 and removing the job.
        server.server.tick(40);
        assertEquals(5, scrap(), "nothing is taken before the 3 s have passed");
        assertTrue(jobRunning());
        server.server.tick(25);
        assertEquals(2, scrap());
        assertFalse(jobRunning(), "the ended job's component is removed");
        assertTrue(server.command("close").stream().anyMatch(line -> line.contains("closed")));
        assertEquals(100, server.held().getDurability(), "the repaired rifle is back in its slot");
    }

    @Test
    void refusesWithoutMaterialsAndRefusesAnUndamagedGun() throws Exception {
        String quote = open(damaged(), 2);
        assertTrue(quote.contains("#Amount.Text = \"2 / 3\""), quote);
        assertTrue(quote.contains("Missing materials."), quote);
        assertTrue(quote.contains("#RepairButton.Disabled = true"), quote);
        // Pressing Repair with 2 of 3 scrap is refused again, and 90 ticks later durability and
        // scrap are unchanged.
        List<String> refused = server.command("page {\"Type\":\"Repair\"}");
        assertTrue(String.join("\n", refused).contains("Missing materials."), refused.toString());
        assertFalse(jobRunning());
        server.server.tick(90);
        server.command("close");
        assertEquals(25, server.held().getDurability());
        assertEquals(2, scrap());

        // A 100/100 rifle gets no quote and is not moved out of the hotbar.
        assertTrue(open(new ItemStack("Example_Rifle", 1, 100, 100, null), 5).contains("This item cannot be repaired here."));
        assertEquals("Example_Rifle", server.held().getItemId(), "an undamaged rifle stays in the inventory");
        server.command("close");
    }

    @Test
    void closingMidRepairReturnsTheGunAndTakesNothing() throws Exception {
        open(damaged(), 5);
        server.command("page {\"Type\":\"Repair\"}");
        server.server.tick(20);
        // Closing after 20 ticks ends the job; 80 ticks in all exceed the 65 that finished a
        // repair above, yet durability stays 25 and all 5 scrap remain.
        server.command("close");
        assertFalse(jobRunning());
        server.server.tick(60);
        assertEquals(25, server.held().getDurability(), "the unrepaired rifle is back in its slot");
        assertEquals(5, scrap());
    }
}
