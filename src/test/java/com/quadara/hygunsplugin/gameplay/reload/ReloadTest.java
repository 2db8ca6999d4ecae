package com.quadara.hygunsplugin.gameplay.reload;

import com.dalvania.core.events.Event;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Reloading on the stand-in server: a 6-round gun, 0.3 s reload, ammo of type Bullet. */
class ReloadTest {
    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();
    private static StandInServer server;
    private static AmmoDataComponent gunAmmo;

    @TempDir
    static Path pack;

    @BeforeAll
    static void start() throws Exception {
        write("Server/Item/Items/RL_Gun.json", """
                {"MaxStack": 1, "Interactions": {"Ability3": "RL_Reload_Root"},
                 "HyGuns": {"GunSettings": {"Ammo": {"Capacity": 6, "Type": "Bullet", "Reload": {"Time": 0.3}}}}}""");
        write("Server/Item/Items/RL_Ammo.json", """
                {"HyGuns": {"AmmoSettings": {"Type": "Bullet"}}}""");
        write("Server/Item/RootInteractions/RL_Reload_Root.json", """
                {"Interactions": ["RL_Reload"]}""");
        write("Server/Item/Interactions/RL_Reload.json", """
                {"Type": "HyGuns_Reload"}""");
        server = StandInServer.start(List.of(Path.of("target/classes")), List.of(pack));
        for (Class<? extends Event> type : List.of(WeaponReloadStartedEvent.class, WeaponReloadFailedEvent.class,
                WeaponReloadCompletedEvent.class, WeaponReloadCancelledEvent.class)) {
            EventBus.global().subscribe(type, EventPhase.NOTIFICATION, EventPriority.NORMAL, "ReloadTest", EVENTS::add);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void write(String path, String json) throws Exception {
        Path file = pack.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private static <T> T onWorld(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        server.world().execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }

    private static <E extends Event> List<E> events(Class<E> type) {
        return EVENTS.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A fresh gun holding the rounds in hotbar slot 0 (held), and the ammo in slot 1. */
    private static void arm(int rounds, int inventoryAmmo) throws Exception {
        ReloadManager.cancel(server.playerRef(), ReloadManager.CancelReason.SWITCHED_ITEM);
        gunAmmo = onWorld(() -> {
            ItemContainer hotbar = server.player().getInventory().getHotbar();
            for (ItemContainer section : List.of(hotbar, server.player().getInventory().getStorage(),
                    server.player().getInventory().getBackpack())) {
                for (short slot = 0; slot < section.getCapacity(); slot++) section.setItemStackForSlot(slot, null, false);
            }
            server.player().getInventory().setActiveHotbarSlot((byte) 0);
            RuntimeWeaponStateAccess.AmmoState state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(new ItemStack("RL_Gun"), 6);
            state.ammo().setAmmo(rounds);
            hotbar.setItemStackForSlot((short) 0, state.stack(), false);
            if (inventoryAmmo > 0) hotbar.setItemStackForSlot((short) 1, new ItemStack("RL_Ammo").withQuantity(inventoryAmmo), false);
            return state.ammo();
        });
        EVENTS.clear();
    }

    private static int inventoryAmmo() throws Exception {
        return onWorld(() -> AmmoService.countAmmo(AmmoService.getAmmoContainer(server.player()), "RL_Ammo"));
    }

    private static WeaponReloadFailedEvent.Reason refusal() throws Exception {
        server.command("use Ability3");
        await("a refusal", () -> !events(WeaponReloadFailedEvent.class).isEmpty());
        return events(WeaponReloadFailedEvent.class).get(0).reason();
    }

    @BeforeEach
    void clear() {
        EVENTS.clear();
    }

    @Test
    void reloadFillsTheMagazineFromTheInventoryAfterTheReloadTime() throws Exception {
        arm(2, 10);
        long started = System.currentTimeMillis();
        server.command("use Ability3");
        await("the reload start", () -> !events(WeaponReloadStartedEvent.class).isEmpty());
        assertTrue(ReloadManager.isReloading(server.playerRef()));
        assertEquals(2, gunAmmo.ammo(), "nothing is loaded before the reload time");

        await("the reload end", () -> !events(WeaponReloadCompletedEvent.class).isEmpty());
        assertTrue(System.currentTimeMillis() - started >= 250, "the reload takes its 0.3 s");
        WeaponReloadCompletedEvent done = events(WeaponReloadCompletedEvent.class).get(0);
        assertEquals(4, done.loadedAmmo());
        assertEquals(6, gunAmmo.ammo());
        assertEquals("RL_Ammo", gunAmmo.loadedAmmoItemId());
        assertEquals(6, inventoryAmmo());
        assertFalse(ReloadManager.isReloading(server.playerRef()));
        ItemStack held = onWorld(() -> server.player().getInventory().getHotbar().getItemStack((short) 0));
        assertEquals(6, RuntimeWeaponPersistence.readAmmo(held).ammo(), "the rounds are persisted into the held stack");
    }

    @Test
    void theProgrammaticReloadRootReloadsTheHeldGun() throws Exception {
        arm(3, 10);
        ProgrammaticInteractionRunner.requestHeldReload(server.playerRef());
        await("the reload end", () -> !events(WeaponReloadCompletedEvent.class).isEmpty());
        assertEquals(6, gunAmmo.ammo());
        assertEquals(7, inventoryAmmo());
    }

    @Test
    void reloadIsRefusedWithItsReason() throws Exception {
        arm(6, 10);
        assertEquals(WeaponReloadFailedEvent.Reason.AMMO_FULL, refusal());

        arm(2, 0);
        assertEquals(WeaponReloadFailedEvent.Reason.NO_AMMO_IN_INVENTORY, refusal());
        assertEquals(2, gunAmmo.ammo());

        arm(2, 10);
        server.command("use Ability3");
        await("the reload start", () -> !events(WeaponReloadStartedEvent.class).isEmpty());
        assertEquals(WeaponReloadFailedEvent.Reason.ALREADY_RELOADING, refusal());
        await("the reload end", () -> !events(WeaponReloadCompletedEvent.class).isEmpty());
        assertEquals(6, gunAmmo.ammo());
    }

    @Test
    void switchingTheHotbarSlotCancelsTheReloadAndTakesNoAmmo() throws Exception {
        arm(2, 10);
        server.command("use Ability3");
        await("the reload start", () -> !events(WeaponReloadStartedEvent.class).isEmpty());
        server.command("slot 3");
        await("the cancel", () -> !events(WeaponReloadCancelledEvent.class).isEmpty());
        assertEquals(ReloadManager.CancelReason.SWITCHED_ITEM, events(WeaponReloadCancelledEvent.class).get(0).reason());
        Thread.sleep(500);
        assertTrue(events(WeaponReloadCompletedEvent.class).isEmpty());
        assertFalse(ReloadManager.isReloading(server.playerRef()));
        assertEquals(2, gunAmmo.ammo());
        assertEquals(10, inventoryAmmo());
    }

    @Test
    void anNpcReloadsWithoutTakingAmmo() throws Exception {
        arm(6, 10);
        server.command("npc RL_Gunner RL_Gun");
        AmmoDataComponent npcAmmo = onWorld(() -> {
            Ref<EntityStore> npc = server.lastNpc();
            ItemContainer hotbar = npc.getStore().getComponent(npc, InventoryComponent.Hotbar.getComponentType()).getContainer();
            RuntimeWeaponStateAccess.AmmoState state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(hotbar.getItemStack((short) 0), 6);
            state.ammo().setAmmo(1);
            hotbar.setItemStackForSlot((short) 0, state.stack(), false);
            return state.ammo();
        });
        server.command("npcuse Ability3");
        await("the NPC reload end", () -> !events(WeaponReloadCompletedEvent.class).isEmpty());
        assertNull(events(WeaponReloadCompletedEvent.class).get(0).player());
        assertEquals(6, npcAmmo.ammo());
        assertEquals(10, inventoryAmmo());
    }
}
