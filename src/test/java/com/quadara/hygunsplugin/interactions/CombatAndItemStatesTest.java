/*
 * Integration tests for combat states and item states, run against one PluginServer that loads the
 * example pack plus a pack written to a temporary directory at startup. Each test puts items in
 * hand with hold and drives them with console commands such as use, slot and npcuse. It then reads
 * state back through onWorld, or from the Effective line of the debug command. The rifle's
 * Ability4 toggles Aiming, Secondary holds Aiming while the wielding runs, and Pick switches the
 * item state. The temporary Test_Mark item checks a state with only a False branch. The server is
 * shared by every test, started once in start and closed in stop.
 */
package com.quadara.hygunsplugin.interactions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.PluginServer;
import com.quadara.hygunsplugin.gameplay.combat.CombatStateManager;
import com.quadara.hygunsplugin.runtime.components.CombatStatesComponent;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Example_Rifle: Ability4 toggles Aiming (CheckCombatState -> SetCombatState), Secondary wields it for 5 s, Pick lowers.
 * A temp pack's Test_Mark: Ability1 sets Marked unless aiming (a check with only a False branch), Ability2 clears it.
 */
class CombatAndItemStatesTest {
    /**
     * Created in start and closed in stop, so every test works against the same running server.
     */
    private static PluginServer server;

    @BeforeAll
    static void start() throws Exception {
        // Creates <temp>/Server/Item; item definitions go in Items and the interaction chains they
        // name go in RootInteractions.
        Path item = Files.createDirectories(Files.createTempDirectory("states").resolve("Server/Item"));
        Files.createDirectories(item.resolve("Items"));
        Files.createDirectories(item.resolve("RootInteractions"));
        Files.writeString(item.resolve("Items/Test_Mark.json"), "{\"Interactions\":{\"Ability1\":\"Test_Mark\",\"Ability2\":\"Test_Unmark\"}}");
        // The root checks Aiming with only a False branch, so SetCombatState turns Marked on only
        // when the holder is not aiming; when the check is true nothing runs at all.
        Files.writeString(item.resolve("RootInteractions/Test_Mark.json"), "{\"Interactions\":[{\"Type\":\"HyGuns_CheckCombatState\","
                + "\"States\":[\"Aiming\"],\"False\":{\"Type\":\"HyGuns_SetCombatState\",\"State\":\"Marked\",\"Active\":true}}]}");
        Files.writeString(item.resolve("RootInteractions/Test_Unmark.json"),
                "{\"Interactions\":[{\"Type\":\"HyGuns_SetCombatState\",\"State\":\"Marked\",\"Active\":false}]}");
        // item is <temp>/Server/Item, so two getParent calls give the temp directory itself, which
        // is passed as a second pack after examples/pack.
        server = new PluginServer(List.of(Path.of("examples/pack"), item.getParent().getParent()));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static boolean aiming(Ref<EntityStore> ref) throws Exception {
        // With a padded upper-case name, every aiming assertion also depends on isActive matching
        // it to the Aiming state that the rifle sets.
        return server.onWorld(() -> CombatStateManager.isActive(ref, " AIMING "));
    }

    private static String effective() throws Exception {
        // Takes the first debug line that carries the current spread; orElseThrow fails the test
        // if the command prints no such line.
        return server.command("/hyguns debug").stream().filter(line -> line.contains("Effective:")).findFirst().orElseThrow();
    }

    @Test
    void aimToggleBranchesOnTheStateAndTheAimingModifierApplies() throws Exception {
        server.hold(new ItemStack("Example_Rifle"));
        Ref<EntityStore> player = server.server.playerRef().getReference();
        // Spread 2 is the unmodified value; the trailing comma stops the match from also accepting
        // 20 or 2.5.
        assertTrue(effective().contains("spread 2,"));

        server.command("use Ability4");
        assertTrue(aiming(player), "False branch turns Aiming on");
        // 0.5 is 2 × 0.25, the Aiming modifier applied to the base spread.
        assertTrue(effective().contains("spread 0.5,"), "Aiming multiplies the spread by 0.25");

        server.command("use Ability4");
        assertFalse(aiming(player), "True branch turns Aiming off");
        // Once the last state is cleared, the entity has no CombatStatesComponent at all rather
        // than an empty one.
        assertNull(server.onWorld(() -> player.getStore().getComponent(player, CombatStatesComponent.getComponentType())),
                "no state left: the component is dropped");
        assertTrue(effective().contains("spread 2,"));

        // The check cannot be made for a non-player: it fails and takes neither branch.
        server.command("npc Example_Rifleman Example_Rifle");
        // The NPC spawned by the previous command runs the same Ability4 root; lastNpc is its ref.
        server.command("npcuse Ability4");
        assertFalse(aiming(server.server.lastNpc()));
    }

    @Test
    void aCheckWithOnlyAFalseBranchRunsItOnlyWhenTheCheckIsFalse() throws Exception {
        server.hold(new ItemStack("Test_Mark"), new ItemStack("Example_Rifle"));
        Ref<EntityStore> player = server.server.playerRef().getReference();
        // Slot 1 holds the rifle; its Ability4 turns Aiming on before slot 0's Test_Mark is used.
        server.command("slot 1");
        server.command("use Ability4");
        server.command("slot 0");
        server.command("use Ability1");
        // Aiming is on, so the check is true; with no True branch, nothing runs and Marked stays
        // off.
        assertFalse(server.onWorld(() -> CombatStateManager.isActive(player, "Marked")), "aiming: the check is true");

        server.command("slot 1");
        // The second Ability4 toggles Aiming off, so the next check is false.
        server.command("use Ability4");
        server.command("slot 0");
        server.command("use Ability1");
        assertTrue(server.onWorld(() -> CombatStateManager.isActive(player, "Marked")), "not aiming: the False branch runs");
        // Clears Marked again through Test_Unmark, which sets the state with Active false.
        server.command("use Ability2");
    }

    @Test
    void wieldingHoldsTheStateWhileItRunsThenClearsIt() throws Exception {
        server.hold(new ItemStack("Example_Rifle"));
        Ref<EntityStore> player = server.server.playerRef().getReference();
        // Secondary starts the 5 s wielding, which turns Aiming on while it runs.
        server.command("use Secondary");
        assertTrue(aiming(player));
        assertTrue(effective().contains("spread 0.5,"));
        // Advances the server 110 ticks so that the wielding has ended before the next read.
        server.server.tick(110);
        assertFalse(aiming(player), "the state ends with the 5 s wielding");
        assertTrue(effective().contains("spread 2,"));
    }

    @Test
    void setItemStateSwitchesTheHeldGunKeepingItsMetadataAndFailsWhenAlreadySet() throws Exception {
        BsonDocument metadata = new BsonDocument("Owner", new BsonString("tester"));
        // Durability 40 is the third argument, as the assertions read it back; it and the Owner
        // metadata must both survive each state switch.
        server.hold(new ItemStack("Example_Rifle", 1, 40, 100, metadata));
        server.command("use Pick");
        ItemStack lowered = server.held();
        // Lowered replaces the held stack with this state item id.
        assertEquals("*Example_Rifle_State_Lowered", lowered.getItemId());
        assertEquals(40, lowered.getDurability());
        assertEquals("tester", lowered.getMetadata().getString("Owner").getValue());

        // Already Lowered: SetItemState fails, so the root's Failed branch sets Default.
        server.command("use Pick");
        ItemStack raised = server.held();
        // The Failed branch set Default, which gives back the base id while durability and
        // metadata still carry over.
        assertEquals("Example_Rifle", raised.getItemId());
        assertEquals(40, raised.getDurability());
        assertEquals("tester", raised.getMetadata().getString("Owner").getValue());
    }
}
