/*
 * Tests the ammo HUD, the HUD states the plugin answers and the overlay marks left by a failed
 * fire, on one shared PluginServer. Commands go in through the console. Results are read in one of
 * two ways: from the client output lines, where expect waits for a given line printed after its
 * command, or by evaluating a named state through WCHudApi. That evaluation uses a context of the
 * player, its ref and the held stack. rifle seeds a rifle with capacity 6 and a chosen round count
 * before it is held.
 */
package com.quadara.hygunsplugin.ui.hud;

import com.dalvania.wchud.api.WCHudApi;
import com.dalvania.wchud.api.types.WCHudStateContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.PluginServer;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ClientOutput;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The ammo HUD and the WCHud states and overlay marks, with examples/pack (Example_Rifle: 6 rounds, 1.5 s reload). */
class AmmoHudTest {
    private static PluginServer s;

    @BeforeAll
    static void start() throws Exception {
        s = new PluginServer();
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** Runs the console line and waits until the client got the line. */
    private static void expect(String command, String line) throws Exception {
        // Remembers how many lines existed before the command, so only lines printed after it
        // count.
        int from = ClientOutput.lines().size();
        s.command(command);
        s.await(line, () -> {
            List<String> all = ClientOutput.lines();
            // Math.min keeps subList in range if the output list is shorter than from when it is
            // checked.
            return all.subList(Math.min(from, all.size()), all.size()).contains(line);
        });
    }

    private static ItemStack rifle(int rounds) throws Exception {
        return s.onWorld(() -> {
            var state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(new ItemStack("Example_Rifle"), 6);
            state.ammo().setAmmo(rounds);
            return state.stack();
        });
    }

    private static Object state(String name, String arg) throws Exception {
        // The held stack is read first and then passed into the context built inside onWorld.
        ItemStack held = s.held();
        return s.onWorld(() -> WCHudApi.get().evaluate(name,
                new WCHudStateContext(s.server.player(), s.server.playerRef(), held), arg));
    }

    private static Object state(String name) throws Exception {
        // States that take no argument are evaluated with null.
        return state(name, null);
    }

    @Test
    void theHudFollowsTheHeldGunThroughFireReloadAndSlotChange() throws Exception {
        // Starts with empty hands, so the first HUD line comes from the give.
        s.hold();
        // A new rifle starts full, at 6 rounds.
        expect("give Example_Rifle", "hud HyGunsAmmo set #AmmoCount.Text = \"6\"");
        expect("use Primary", "hud HyGunsAmmo set #AmmoCount.Text = \"5\"");
        s.command("give Example_Rifle_Ammo 30");
        expect("use Ability3", "hud HyGunsAmmo set #Reloading.Visible = true");
        // After wait 0 the reloading indicator must be hidden again.
        expect("wait 0", "hud HyGunsAmmo set #Reloading.Visible = false");
        // The reload brought the magazine from 5 back to the capacity of 6.
        assertTrue(ClientOutput.lines().contains("hud HyGunsAmmo set #AmmoCount.Text = \"6\""));
        // Leaving the rifle's slot hides the ammo HUD.
        expect("slot 5", "hud HyGunsAmmo hide");
    }

    @Test
    void wcHudStatesAnswerFromTheRealState() throws Exception {
        s.hold(rifle(1), new ItemStack("Example_Scope"));
        // One round is loaded: ammo is present, nothing is reloading, and neither zoom nor
        // attachment is available while no scope is installed.
        assertEquals(List.of(true, false, false, false, false, false),
                List.of(state("hasAmmo"), state("reloading"), state("zoomAvailable"), state("attachmentAvailable"),
                        state("aiming"), state("scoping")));
        // No shot has been fired yet, so there is no fire-delay progress.
        assertEquals(0.0, state("fireDelayProgress"));

        // The scope into its slot through the attachment editor, then zoom and aim.
        expect("use Ability1", "interaction Example_Rifle_Ability1 (Ability1) finished");
        // A drop into slot 0 of the first attachment grid, followed by the drag-completed event
        // from player grid slot 37, installs the scope; close then ends the page.
        s.command("page {\"Type\":\"Dropped\",\"Grid\":\"AttachmentGrid0\",\"SlotIndex\":0,\"ItemStackId\":\"Example_Scope\"}");
        s.command("page {\"Type\":\"SlotMouseDragCompleted\",\"Grid\":\"PlayerGrid\",\"SlotIndex\":37,\"ItemStackId\":\"Example_Scope\"}");
        s.command("close");
        // With the scope installed, both zoom and attachments become available.
        assertEquals(List.of(true, true), List.of(state("zoomAvailable"), state("attachmentAvailable")));
        expect("use Ability2", "interaction Example_Rifle_Ability2 (Ability2) finished");
        assertEquals(true, state("scoping"));
        expect("use Ability4", "interaction Example_Rifle_Ability4 (Ability4) finished");
        // combatState takes the state name as its argument and is true here only for Aiming.
        assertEquals(List.of(true, true, false),
                List.of(state("aiming"), state("combatState", "Aiming"), state("combatState", "Other")));

        s.command("use Primary");
        // The only round is spent.
        assertEquals(false, state("hasAmmo"));
        // The shot just started the fire delay, so its progress is above 0.
        assertTrue((Double) state("fireDelayProgress") > 0);
        s.command("give Example_Rifle_Ammo 6");
        expect("use Ability3", "hud HyGunsAmmo set #Reloading.Visible = true");
        assertEquals(true, state("reloading"));
        double progress = (Double) state("reloadProgress");
        // Reload progress read mid-reload must lie in (0, 1].
        assertTrue(progress > 0 && progress <= 1, "reload progress " + progress);
        // Another slot cancels the reload and the zoom.
        expect("slot 5", "hud HyGunsAmmo hide");
        assertEquals(List.of(false, false), List.of(state("reloading"), state("scoping")));
    }

    @Test
    void aFailedFireMarksTheOverlay() throws Exception {
        s.hold(rifle(0));
        // Cleared so that the list holds only this test's mark.
        WCHudApi.get().clearFailedMarks();
        expect("use Primary", "interaction Example_Rifle_Primary (Primary) failed");
        // Exactly one mark, naming the player's ref, the item and the Primary root interaction.
        assertEquals(List.of(new WCHudApi.FailedMark(s.server.player().getReference(), "Example_Rifle", "Example_Rifle_Primary")),
                WCHudApi.get().failedMarks());
    }
}
