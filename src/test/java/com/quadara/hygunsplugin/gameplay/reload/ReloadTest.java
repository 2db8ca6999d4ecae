/*
 * Checks reloading of the example rifle on one shared PluginServer loaded with the example pack
 * and a temporary pack holding Test_Drum. arm builds a rifle with a live AmmoDataComponent, sets
 * its rounds and holds it with optional inventory ammo. Tests then trigger a reload through
 * Ability3, the programmatic runner or an NPC, and wait for the four reload event types passed to
 * the constructor. Assertions read the live component, the ammo counted in the player's ammo
 * container and the state persisted into the held stack. Reloads run in real time, so tests wait
 * on events and sleep rather than tick.
 */
package com.quadara.hygunsplugin.gameplay.reload;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.PluginServer;
import com.quadara.hygunsplugin.events.WeaponReloadCancelledEvent;
import com.quadara.hygunsplugin.events.WeaponReloadCompletedEvent;
import com.quadara.hygunsplugin.events.WeaponReloadFailedEvent;
import com.quadara.hygunsplugin.events.WeaponReloadStartedEvent;
import com.quadara.hygunsplugin.gameplay.ammo.AmmoService;
import com.quadara.hygunsplugin.gameplay.interaction.ProgrammaticInteractionRunner;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Reloading Example_Rifle (6 rounds, reloads 6 in 1.5 s) from Example_Rifle_Ammo, on the console. */
class ReloadTest {
    private static final String AMMO = "Example_Rifle_Ammo";
    private static PluginServer s;

    @BeforeAll
    static void start() throws Exception {
        // A drum of rifle ammo whose modifier adds 4 rounds of capacity to the gun that loads it.
        Path items = Files.createDirectories(Files.createTempDirectory("reload").resolve("Server/Item/Items"));
        Files.writeString(items.resolve("Test_Drum.json"), "{\"HyGuns\":{\"AmmoSettings\":{\"Type\":\"Rifle\","
                + "\"SettingsModifiers\":{\"Ammo\":{\"Capacity\":\"+4\"}}}}}");
        // Three parents up from Items is the temp root, added as a second pack after
        // examples/pack.
        s = new PluginServer(List.of(Path.of("examples/pack"), items.getParent().getParent().getParent()),
                WeaponReloadStartedEvent.class, WeaponReloadFailedEvent.class,
                WeaponReloadCompletedEvent.class, WeaponReloadCancelledEvent.class);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** Holds a rifle with the rounds (slot 0) and the inventory ammo (slot 1); returns the rifle's live ammo. */
    private static AmmoDataComponent arm(int rounds, int inventoryAmmo) throws Exception {
        // Cancels any reload left running by an earlier test, such as the one
        // reloadIsRefusedWithItsReason leaves, before the next rifle is held.
        ReloadManager.cancel(s.server.playerRef(), ReloadManager.CancelReason.SWITCHED_ITEM);
        // The returned state pairs the rifle stack with its ammo component; the component is kept
        // to watch rounds change live.
        RuntimeWeaponStateAccess.AmmoState gun = RuntimeWeaponStateAccess.ensureAmmoForInteraction(new ItemStack("Example_Rifle"), 6);
        gun.ammo().setAmmo(rounds);
        // With no inventory ammo, slot 1 is held as null, so the reload finds nothing to load.
        s.hold(gun.stack(), inventoryAmmo > 0 ? new ItemStack(AMMO).withQuantity(inventoryAmmo) : null);
        return gun.ammo();
    }

    private static int inventoryAmmo() throws Exception {
        return s.onWorld(() -> AmmoService.countAmmo(AmmoService.getAmmoContainer(s.server.player()), AMMO));
    }

    private static <E extends Event> E awaitFirst(Class<E> type) throws Exception {
        // Waits until at least one event of the type is recorded, then returns the earliest.
        s.await(type.getSimpleName(), () -> !s.events(type).isEmpty());
        return s.events(type).get(0);
    }

    private static WeaponReloadFailedEvent.Reason refusal() throws Exception {
        // Events are cleared first so the returned reason belongs to this Ability3 press.
        s.clearEvents();
        s.command("use Ability3");
        return awaitFirst(WeaponReloadFailedEvent.class).reason();
    }

    @Test
    void reloadFillsTheMagazineFromTheInventoryAfterTheReloadTime() throws Exception {
        AmmoDataComponent ammo = arm(2, 10);
        long started = System.currentTimeMillis();
        s.command("use Ability3");
        awaitFirst(WeaponReloadStartedEvent.class);
        assertEquals(2, ammo.ammo(), "nothing is loaded before the reload time");
        WeaponReloadCompletedEvent done = awaitFirst(WeaponReloadCompletedEvent.class);
        // 1400 ms leaves a margin below the 1.5 s reload; starting at 2 of 6, 4 rounds are loaded
        // and 10 - 4 = 6 stay in the inventory, and the ammo item id and rounds are written back
        // into the held stack.
        assertTrue(System.currentTimeMillis() - started >= 1400, "the reload takes its 1.5 s");
        assertEquals(4, done.loadedAmmo());
        assertEquals(6, ammo.ammo());
        assertEquals(6, inventoryAmmo());
        assertEquals(AMMO, RuntimeWeaponPersistence.readAmmo(s.held()).loadedAmmoItemId());
        assertEquals(6, RuntimeWeaponPersistence.readAmmo(s.held()).ammo(), "the rounds are persisted into the held stack");
        assertFalse(ReloadManager.isReloading(s.server.playerRef()));
    }

    @Test
    void theLoadedAmmosCapacityModifierRaisesTheMagazineSize() throws Exception {
        AmmoDataComponent ammo = arm(6, 0);
        // Naming Test_Drum as the loaded ammo adds its +4 to capacity 6, so 6 rounds are no longer
        // full and 4 more are loaded for 10.
        ammo.setLoadedAmmoItemId("Test_Drum");
        s.hold(s.held(), new ItemStack("Test_Drum").withQuantity(10));
        s.command("use Ability3");
        assertEquals(4, awaitFirst(WeaponReloadCompletedEvent.class).loadedAmmo(), "6 of 10 is not full");
        assertEquals(10, ammo.ammo());
    }

    @Test
    void theProgrammaticReloadRootReloadsTheHeldGun() throws Exception {
        AmmoDataComponent ammo = arm(3, 10);
        // From 3 of 6 the runner loads 3, leaving 10 - 3 = 7 in the inventory.
        ProgrammaticInteractionRunner.requestHeldReload(s.server.playerRef());
        awaitFirst(WeaponReloadCompletedEvent.class);
        assertEquals(6, ammo.ammo());
        assertEquals(7, inventoryAmmo());
    }

    @Test
    void reloadIsRefusedWithItsReason() throws Exception {
        arm(6, 10);
        assertEquals(WeaponReloadFailedEvent.Reason.AMMO_FULL, refusal());
        AmmoDataComponent ammo = arm(2, 0);
        assertEquals(WeaponReloadFailedEvent.Reason.NO_AMMO_IN_INVENTORY, refusal());
        assertEquals(2, ammo.ammo());

        // A second Ability3 while the first reload runs is refused and leaves that reload running.
        arm(2, 10);
        s.command("use Ability3");
        awaitFirst(WeaponReloadStartedEvent.class);
        assertEquals(WeaponReloadFailedEvent.Reason.ALREADY_RELOADING, refusal());
        assertTrue(ReloadManager.isReloading(s.server.playerRef()), "the refusal leaves the running reload");
    }

    @Test
    void switchingTheHotbarSlotCancelsTheReloadAndTakesNoAmmo() throws Exception {
        AmmoDataComponent ammo = arm(2, 10);
        s.command("use Ability3");
        awaitFirst(WeaponReloadStartedEvent.class);
        s.command("slot 3");
        assertEquals(ReloadManager.CancelReason.SWITCHED_ITEM, awaitFirst(WeaponReloadCancelledEvent.class).reason());
        // The 1.7 s sleep outlasts the 1.5 s reload, so a completion would have arrived had the
        // cancel not taken effect; rounds and inventory stay 2 and 10.
        Thread.sleep(1700);
        assertTrue(s.events(WeaponReloadCompletedEvent.class).isEmpty());
        assertEquals(2, ammo.ammo());
        assertEquals(10, inventoryAmmo());
    }

    @Test
    void anNpcWhoseRoleNamesItsAmmoReloadsWithoutTakingThePlayersAmmo() throws Exception {
        arm(6, 10);
        s.command("npc Example_Rifleman Example_Rifle");
        // The NPC's Primary fires one round, so its Ability3 reloads 1 to reach 6; the event
        // carries no player and the player's 10 inventory rounds are untouched.
        s.command("npcuse Primary");
        s.command("npcuse Ability3");
        WeaponReloadCompletedEvent done = awaitFirst(WeaponReloadCompletedEvent.class);
        assertNull(done.player());
        assertEquals(AMMO, done.ammoItemId());
        assertEquals(1, done.loadedAmmo());
        assertEquals(6, done.ammoData().ammo());
        assertEquals(10, inventoryAmmo());
    }
}
