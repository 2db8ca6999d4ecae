/*
 * Tests scope zoom with one shared PluginServer: start installs a scope on the example rifle once
 * through the attachment page and keeps the resulting stack, and reset turns any zoom off and
 * re-holds that stack with rifle ammo before each test. Zoom state is read from ZoomManager on the
 * world thread, the camera's zoom value, the recorded zoom events and the lines ClientOutput
 * captured, which reset clears. Tests wait for a line or event with s.await before asserting on
 * it.
 */
package com.quadara.hygunsplugin.gameplay.zoom;

import com.dalvania.wchud.api.WCHudApi;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.entities.player.camera.CameraManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.quadara.hygunsplugin.PluginServer;
import com.quadara.hygunsplugin.events.ZoomDisabledEvent;
import com.quadara.hygunsplugin.events.ZoomEnabledEvent;
import com.quadara.hygunsplugin.interactions.weapon.ToggleZoomInteraction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ClientOutput;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Scope zoom with the example rifle (Ability2: AttachmentsInstalled [Scope] then ToggleZoom; fire CameraShake 0.5). */
class ZoomTest {
    private static PluginServer s;
    /** The rifle with a scope of durability 3 (a shot takes 1) installed through the attachment page. */
    private static ItemStack scoped;

    @BeforeAll
    static void start() throws Exception {
        s = new PluginServer(ZoomEnabledEvent.class, ZoomDisabledEvent.class);
        s.hold(new ItemStack("Example_Rifle"), new ItemStack("Example_Scope").withDurability(3));
        s.command("use Ability1");
        s.command("wait 0.2");
        // Dropping on AttachmentGrid0 slot 0, then completing the drag from player grid 37,
        // installs the scope held in hotbar 1; close writes it into the rifle's metadata, which
        // the assertion checks.
        s.command("page {\"Type\":\"Dropped\",\"Grid\":\"AttachmentGrid0\",\"SlotIndex\":0,\"ItemStackId\":\"Example_Scope\"}");
        s.command("page {\"Type\":\"SlotMouseDragCompleted\",\"Grid\":\"PlayerGrid\",\"SlotIndex\":37,\"ItemStackId\":\"Example_Scope\"}");
        s.command("close");
        scoped = s.held();
        assertTrue(scoped.getMetadata().toJson().contains("Example_Scope"), "scope installed");
    }

    @AfterAll
    static void stop() { s.close(); }

    @BeforeEach
    void reset() throws Exception {
        s.onWorld(() -> {
            // Disabling with RESET clears a zoom left by the previous test before the rifle is
            // re-held.
            ZoomManager.disableZoom(s.server.playerRef().getReference(), s.server.playerRef(), ZoomDisabledEvent.Reason.RESET);
            return null;
        });
        s.hold(scoped, new ItemStack("Example_Rifle_Ammo").withQuantity(20));
        // Clearing captured output makes line checks see only this test's client lines.
        ClientOutput.clear();
    }

    private static boolean zooming() throws Exception {
        return s.onWorld(() -> ZoomManager.isZooming(s.server.playerRef().getReference()));
    }

    private static float cameraZoom() {
        // Read from the player's CameraManager; the tests expect 1.0 when not zoomed.
        return CameraManager.get(s.server.playerRef()).zoom();
    }

    private static void await(String line) throws InterruptedException {
        s.await(line, () -> ClientOutput.lines().stream().anyMatch(l -> l.contains(line)));
    }

    private static void zoomIn() throws Exception {
        s.command("use Ability2");
        // Returns once any ZoomEnabledEvent is recorded.
        s.await("zoom on", () -> !s.events(ZoomEnabledEvent.class).isEmpty());
    }

    @Test
    void ability2ZoomsInWithTheScopeOverlayAndOutAgain() throws Exception {
        zoomIn();
        await("(TexturePath: \"Hud/Example/Example_Scope_Overlay.png\")"); // the overlay HUD
        assertTrue(zooming());
        assertEquals(2.0f, cameraZoom(), "first step of Steps [2, 4]");

        s.command("use Ability2");
        s.await("zoom off", () -> !s.events(ZoomDisabledEvent.class).isEmpty());
        // The second Ability2 toggles off with reason TOGGLE, hides the overlay HUD and puts the
        // camera back to 1.0.
        assertEquals(ZoomDisabledEvent.Reason.TOGGLE, s.events(ZoomDisabledEvent.class).get(0).reason());
        await("hud HyGunsZoomOverlay hide");
        assertFalse(zooming());
        assertEquals(1.0f, cameraZoom());
    }

    @Test
    void zoomIsRefusedWithoutAScopeAndTheToggleMarksTheOverlay() throws Exception {
        // A rifle without a scope fails Ability2 at its AttachmentsInstalled guard.
        s.hold(new ItemStack("Example_Rifle"));
        s.command("use Ability2");
        await("interaction Example_Rifle_Ability2 (Ability2) failed");

        // ToggleZoom on its own (the pack guards it with AttachmentsInstalled): fails and marks the overlay.
        String toggle = Interaction.getAssetMap().getAssetMap().entrySet().stream()
                .filter(e -> e.getValue() instanceof ToggleZoomInteraction).findFirst().orElseThrow().getKey();
        // Registers a root holding only the toggle interaction found in the asset map and maps
        // Ability2 to it through an Interactions component on the player, removed after the use so
        // later tests get the pack's mapping.
        RootInteraction.getAssetStore().loadAssets("ZoomTest", List.of(new RootInteraction("ZoomTest_Toggle", new String[]{toggle})));
        Interactions own = new Interactions();
        own.setInteractionId(InteractionType.Ability2, "ZoomTest_Toggle");
        var store = s.server.world().getEntityStore().getStore();
        var ref = s.server.playerRef().getReference();
        s.onWorld(() -> { store.putComponent(ref, Interactions.getComponentType(), own); return null; });
        // Failed marks are cleared so exactly one mark, from this failed toggle, is counted; no
        // zoom event or overlay line follows.
        WCHudApi.get().clearFailedMarks();
        s.command("use Ability2");
        await("interaction ZoomTest_Toggle (Ability2) failed");
        s.onWorld(() -> { store.removeComponent(ref, Interactions.getComponentType()); return null; });
        assertEquals(1, WCHudApi.get().failedMarks().size());
        assertTrue(s.events(ZoomEnabledEvent.class).isEmpty());
        assertFalse(zooming());
        assertFalse(ClientOutput.lines().stream().anyMatch(l -> l.contains("HyGunsZoomOverlay")));
    }

    @Test
    void switchingTheHotbarSlotTurnsZoomOff() throws Exception {
        zoomIn();
        // Moving to hotbar slot 3 turns zoom off with reason ACTIVE_SLOT_CHANGED and resets the
        // camera to 1.0.
        s.command("slot 3");
        s.await("zoom off", () -> !s.events(ZoomDisabledEvent.class).isEmpty());
        assertEquals(ZoomDisabledEvent.Reason.ACTIVE_SLOT_CHANGED, s.events(ZoomDisabledEvent.class).get(0).reason());
        assertFalse(zooming());
        assertEquals(1.0f, cameraZoom());
    }

    @Test
    void aZoomedShotShakesTheCameraAndTheScopeBreakingEndsZoom() throws Exception {
        s.command("use Primary");
        await("interaction Example_Rifle_Primary (Primary) finished");
        // Unzoomed, the shot prints no camera shake.
        assertFalse(ClientOutput.lines().stream().anyMatch(l -> l.contains("shake")), "no scoped recoil unzoomed");

        zoomIn();
        Thread.sleep(450);
        s.command("use Primary");
        await("[camera Player] shake 1.0"); // 0.5 x magnification 2
        Thread.sleep(450);
        s.command("use Primary"); // the scope's last durability point
        s.await("zoom off", () -> !s.events(ZoomDisabledEvent.class).isEmpty());
        // This test's three shots each cost the scope 1 of its 3 durability, so the third breaks
        // it and zoom turns off with reason ATTACHMENT_BROKEN.
        assertEquals(ZoomDisabledEvent.Reason.ATTACHMENT_BROKEN, s.events(ZoomDisabledEvent.class).get(0).reason());
        assertFalse(zooming());
    }
}
