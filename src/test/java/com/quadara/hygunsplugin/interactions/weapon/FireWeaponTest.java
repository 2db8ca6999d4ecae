/*
 * Tests firing Example_Rifle through its Primary interaction: rounds persisted into the held
 * stack, the cooldown block, reload cancellation and grip wear. Each test builds a rifle with
 * rifle, puts it in hand with hold and sends use commands. It then checks the events the server
 * recorded, the ammo read back from the held stack's metadata, and the failed marks held by
 * WCHudApi. fire sleeps past the cooldown after each shot so that consecutive calls are not
 * blocked; the test that wants a block sends use Primary directly. One server, started with six
 * event classes, is shared by all tests.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.support.hytale.ItemStackUtils;
import com.dalvania.wchud.api.WCHudApi;
import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.quadara.hygunsplugin.PluginServer;
import com.quadara.hygunsplugin.events.AttachmentBrokenEvent;
import com.quadara.hygunsplugin.events.WeaponFireFailedEvent;
import com.quadara.hygunsplugin.events.WeaponFiredEvent;
import com.quadara.hygunsplugin.events.WeaponProjectilesSpawnedEvent;
import com.quadara.hygunsplugin.events.WeaponReloadCancelledEvent;
import com.quadara.hygunsplugin.events.WeaponReloadStartedEvent;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Firing Example_Rifle (6 rounds, 0.25 s cooldown) on the stand-in server. */
class FireWeaponTest {
    private static PluginServer s;

    @BeforeAll
    static void start() throws Exception {
        s = new PluginServer(WeaponFireFailedEvent.class, WeaponFiredEvent.class, WeaponProjectilesSpawnedEvent.class,
                WeaponReloadStartedEvent.class, WeaponReloadCancelledEvent.class, AttachmentBrokenEvent.class);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** A fresh rifle (own runtime id, so no fire delay) with the rounds loaded and the attachments in its slots. */
    private static ItemStack rifle(int rounds, ItemStack... attachments) throws Exception {
        // Built inside onWorld; ensureAmmoForInteraction seeds a capacity of 6, and its returned
        // stack, not gun, is the one handed to hold.
        return s.onWorld(() -> {
            ItemStack gun = new ItemStack("Example_Rifle");
            // Wraps the attachments into a 2-slot embedded inventory by position, so rifle(6,
            // null, grip) leaves slot 0 empty and puts the grip in slot 1, where installedGrip
            // reads it.
            if (attachments.length > 0) gun = ItemStackUtils.withEmbeddedInventory(gun, (short) 2, attachments);
            RuntimeWeaponStateAccess.AmmoState state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(gun, 6);
            state.ammo().setAmmo(rounds);
            return state.stack();
        });
    }

    /** Fires, then waits out the 0.25 s cooldown. */
    private static List<String> fire() throws Exception {
        List<String> lines = s.command("use Primary");
        // 300 ms leaves 50 ms of margin over the 250 ms cooldown.
        Thread.sleep(300);
        return lines;
    }

    private static int heldAmmo() throws Exception {
        return RuntimeWeaponPersistence.readAmmo(s.held()).ammo();
    }

    private static WeaponFireFailedEvent.Reason lastFailure() {
        List<WeaponFireFailedEvent> failed = s.events(WeaponFireFailedEvent.class);
        // Gives the newest failure's reason, or null when no failure was recorded.
        return failed.isEmpty() ? null : failed.get(failed.size() - 1).reason();
    }

    @Test
    void threeRoundsFireThreeTimesThenNoAmmo() throws Exception {
        s.hold(rifle(3));
        // Cleared first so that the empty check below sees only marks from this test's shots.
        WCHudApi.get().clearFailedMarks();
        for (int left = 2; left >= 0; left--) {
            fire();
            // Counts down 2, 1, 0 as the three rounds are spent, reading after every shot.
            assertEquals(left, heldAmmo(), "the round count is persisted into the held stack");
        }
        assertNull(lastFailure());
        assertEquals(3, s.events(WeaponFiredEvent.class).size());
        // Each successful shot spawned exactly one projectile that is still valid when checked.
        assertEquals(3, s.events(WeaponProjectilesSpawnedEvent.class).stream()
                .filter(e -> e.spawnedProjectiles().size() == 1 && e.spawnedProjectiles().get(0).isValid()).count());
        assertTrue(WCHudApi.get().failedMarks().isEmpty());

        fire();
        assertEquals(WeaponFireFailedEvent.Reason.NO_AMMO, lastFailure());
        // The failed fourth shot spawned nothing, so the spawn count stays at 3.
        assertEquals(3, s.events(WeaponProjectilesSpawnedEvent.class).size());
        // The failed shot marks the rifle's Primary root interaction on the overlay.
        assertEquals("Example_Rifle_Primary", WCHudApi.get().failedMarks().get(0).interaction());
    }

    @Test
    void aShotInsideTheCooldownIsBlocked() throws Exception {
        s.hold(rifle(6));
        s.command("use Primary");
        // Sent at once, with no sleep, so it lands inside the 250 ms cooldown.
        s.command("use Primary");
        assertEquals(WeaponFireFailedEvent.Reason.FIRE_DELAY_BLOCKED, lastFailure());
        assertEquals(1, s.events(WeaponFiredEvent.class).size());
        // Only the first shot took a round: 6 − 1 = 5.
        assertEquals(5, heldAmmo());
    }

    @Test
    void firingDuringAReloadCancelsIt() throws Exception {
        // Two rounds are loaded, with 20 rifle ammo held alongside so that the reload has ammo to
        // draw.
        s.hold(rifle(2), new ItemStack("Example_Rifle_Ammo").withQuantity(20));
        s.command("use Ability3");
        // Waits because the reload start event can be recorded after the command returns.
        s.await("the reload start", () -> !s.events(WeaponReloadStartedEvent.class).isEmpty());
        s.command("use Primary");
        assertEquals(ReloadManager.CancelReason.SHOOT, s.events(WeaponReloadCancelledEvent.class).get(0).reason());
        assertFalse(ReloadManager.isReloading(s.server.playerRef()));
        assertEquals(1, s.events(WeaponFiredEvent.class).size());
        // The shot went through and the cancelled reload added nothing: 2 − 1 = 1.
        assertEquals(1, heldAmmo());
    }

    @Test
    void eachShotWearsTheGripUntilItBreaks() throws Exception {
        // A grip with durability 2, so the second shot wears it to 0 and breaks it.
        ItemStack grip = new ItemStack("Example_Grip", 1, 2, 40, null);
        s.hold(rifle(6, null, grip));
        // 0.72 compares with the unmodified 0.9 checked below; this first shot takes the grip from
        // 2 to 1.
        assertEquals(0.72, fireVolume(), 1e-4, "the grip lowers the fire sound");
        assertEquals(1.0, installedGrip().getDurability());
        assertTrue(s.events(AttachmentBrokenEvent.class).isEmpty());

        assertEquals(0.72, fireVolume(), 1e-4, "the breaking shot keeps the change");
        assertTrue(installedGrip().isBroken());
        assertEquals(1, s.events(AttachmentBrokenEvent.class).size());

        // The third shot plays at the unmodified volume and raises no second break event.
        assertEquals(0.9, fireVolume(), 1e-4, "a broken grip changes nothing");
        assertEquals(0.0, installedGrip().getDurability());
        assertEquals(1, s.events(AttachmentBrokenEvent.class).size());
        // Three shots were taken from six rounds.
        assertEquals(3, heldAmmo());
    }

    /** Fires and returns the volume of the shooter's fire sound. */
    private static double fireVolume() throws Exception {
        String line = fire().stream().filter(l -> l.contains(" local SFX volume ")).findFirst().orElseThrow();
        // Keeps only the token that follows " volume " and parses it as the number.
        return Double.parseDouble(line.replaceAll(".* volume (\\S+) .*", "$1"));
    }

    private static ItemStack installedGrip() throws Exception {
        // Decodes the embedded container from the held stack's metadata, then its item array;
        // index 1 is the slot where rifle put the grip.
        var container = ItemStackItemContainer.CONTAINER_CODEC.getOrNull(s.held().getMetadata(), EmptyExtraInfo.EMPTY);
        return ItemStackItemContainer.ITEMS_CODEC.getOrNull(container, EmptyExtraInfo.EMPTY)[1];
    }
}
