/*
 * Starts the plug-in once for the class with examples/pack, recording WeaponFiredEvent and
 * GunRegistryRefreshedEvent. It then checks the replies of /hyguns and its alias /hg, and the gun
 * registry refresh after an asset reload. Replies are read from the captured output, and said
 * keeps only the lines sent to the player.
 */
package com.quadara.hygunsplugin;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier.NumericField;
import com.quadara.hygunsplugin.events.GunRegistryRefreshedEvent;
import com.quadara.hygunsplugin.events.WeaponFiredEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The plug-in's start and the /hyguns commands, on the console with examples/pack. */
class PluginStartTest {
    private static PluginServer s;

    @BeforeAll
    static void start() throws Exception {
        s = new PluginServer(WeaponFiredEvent.class, GunRegistryRefreshedEvent.class);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    private static List<String> said(List<String> lines) {
        // 12 is the length of the "[to Player] " prefix, which is cut off.
        return lines.stream().filter(l -> l.startsWith("[to Player] ")).map(l -> l.substring(12)).toList();
    }

    @Test
    void startRegistersTheCommandAndLoadsTheGunContent() throws Exception {
        s.hold(new ItemStack("Example_Rifle"));
        List<String> out = said(s.command("/hyguns debug"));
        // The first line names the held gun and the second gives its base settings from
        // examples/pack.
        assertEquals("Gun: Example_Rifle", out.get(0));
        assertEquals("Base: capacity 6, reload 6 in 1.5s, cooldown 0.25s, spread 2, count 1, damage 10", out.get(1));
    }

    @Test
    void anAssetReloadLoadsTheGunContentAgain() throws Exception {
        s.server.reloadAssets();
        // The refresh after a reload carries ASSET_RELOAD and a settings map keyed by item id.
        GunRegistryRefreshedEvent refreshed = s.events(GunRegistryRefreshedEvent.class).get(0);
        assertEquals(GunRegistryRefreshedEvent.Reason.ASSET_RELOAD, refreshed.reason());
        assertTrue(refreshed.settings().containsKey("Example_Rifle"));
    }

    @Test
    void colorRulesListsEveryStatUnderBothNames() throws Exception {
        List<String> out = said(s.command("/hg colorrules"));
        // One line per NumericField constant, and the alias gives the same lines as the full
        // command name.
        assertEquals(NumericField.values().length, out.size());
        assertTrue(out.contains("fire_cooldown: LOWER_IS_BETTER"), out.toString());
        assertEquals(out, said(s.command("/hyguns colorrules")));
    }

    @Test
    void debugShowsAttachmentsAndCombatStatesInTheEffectiveSettings() throws Exception {
        s.hold(new ItemStack("Example_Rifle"), new ItemStack("Example_Scope"));
        // Ability1, two page events and a close move the scope from hotbar slot 1 onto the rifle.
        // Afterwards the held item is the rifle's scope state variant.
        s.command("use Ability1");
        s.command("page {\"Type\":\"Dropped\",\"Grid\":\"AttachmentGrid0\",\"SlotIndex\":0,\"ItemStackId\":\"Example_Scope\"}");
        s.command("page {\"Type\":\"SlotMouseDragCompleted\",\"Grid\":\"PlayerGrid\",\"SlotIndex\":37,\"ItemStackId\":\"Example_Scope\"}");
        s.command("close");
        List<String> out = said(s.command("/hyguns debug"));
        assertEquals("Gun: *Example_Rifle_State_Scope (state of Example_Rifle)", out.get(0));
        // Against the base line, cooldown goes from 0.25 to 0.3, spread from 2 to 1, and damage
        // from 10 to 12.
        assertEquals("Effective: capacity 6, reload 6 in 1.5s, cooldown 0.3s, spread 1, count 1, damage 12", out.get(2));
        assertEquals("Attachments: 0:Scope=Example_Scope 10/10", out.get(4));
        assertEquals("Combat states: none", out.get(5));
        // Spread 1 × 0.25 = 0.25 with aiming on.
        s.command("use Ability4"); // Aiming: spread *0.25 on top of the scope's *0.5
        try {
            out = said(s.command("/hyguns debug"));
            assertEquals("Effective: capacity 6, reload 6 in 1.5s, cooldown 0.3s, spread 0.25, count 1, damage 12", out.get(2));
            assertEquals("Combat states: aiming", out.get(5));
        } finally {
            // In finally, the second Ability4 turns aiming off again even if an assertion failed,
            // so later tests start without it.
            s.command("use Ability4");
        }
    }

    @Test
    void badUseAnswersWithAnError() throws Exception {
        s.hold(new ItemStack("Example_Rifle_Ammo"));
        // An ammo item in hand is not a gun, so debug answers with an error instead.
        assertEquals(List.of("No gun in hand."), said(s.command("/hyguns debug")));
        s.hold(new ItemStack("Example_Rifle"));
        assertEquals(List.of("Usage: /hyguns debug"), said(s.command("/hyguns debug extra")));
        assertEquals(List.of("Usage: /hyguns eventtrace"), said(s.command("/hyguns eventtrace extra")));
        // Only the first line is checked, since more lines may follow it.
        assertEquals("Unknown sub-command: nope", said(s.command("/hyguns nope")).get(0));
    }

    @Test
    void eventTraceSendsEachEventWithItsHandlersUntilTurnedOff() throws Exception {
        s.hold(new ItemStack("Example_Rifle"));
        assertEquals(List.of("Event trace on."), said(s.command("/hyguns eventtrace")));
        try {
            // With tracing on, each event's line lists its handlers in call order; the leading
            // "\n" anchors the match to a line start.
            String out = String.join("\n", said(s.command("use Primary")));
            assertTrue(out.contains("\nWeaponFiredEvent: WeaponShotEventHandlers.applyFireDelayAfterFire, "
                    + "AttachmentLifecycleEventHandlers.damageAttachmentsAfterWeaponFired, "
                    + "WeaponShotEventHandlers.updateAmmoHudAfterFire, ZoomEventHandlers.applyScopedCameraRecoil"), out);
            assertTrue(out.contains("\nWeaponAmmoConsumedEvent: (no handlers)\n"), out);
        } finally {
            // In finally, so tracing is switched off even when an assertion above fails.
            assertEquals(List.of("Event trace off."), said(s.command("/hyguns eventtrace")));
        }
        // hold clears the recorded events, so one WeaponFiredEvent means this shot was fired. Only
        // then does the absence of trace lines show that tracing is off.
        s.hold(new ItemStack("Example_Rifle"));
        List<String> out = said(s.command("use Primary"));
        s.await("the second shot", () -> s.events(WeaponFiredEvent.class).size() == 1);
        assertTrue(out.stream().noneMatch(l -> l.contains("Event:")), out.toString());
    }
}
