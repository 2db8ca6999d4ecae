/*
 * Unit tests, with no server, for the runtime state of weapon items. They cover ammo written to
 * and read from stack metadata, seeding ammo from a capacity, runtime identity tracking and its
 * announcement event, per-item components, and the fire-delay window. Ammo goes onto a stack
 * through RuntimeWeaponPersistence. It comes back into runtime state through
 * RuntimeWeaponStateAccess.ensureAmmoForInteraction, which uses the metadata when it is present
 * and the given capacity when it is not.
 */
package com.quadara.hygunsplugin.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.runtime.item.events.RuntimeItemTrackedEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.FireDelayComponent;
import com.quadara.hygunsplugin.runtime.components.WeaponReloadComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ItemRuntimeStateTest {

    @Test
    void ammoInMetadataOutlivesTheRuntimeStore() {
        AmmoDataComponent ammo = new AmmoDataComponent();
        ammo.setAmmo(7);
        ammo.setMaxAmmo(30);
        ammo.setSelectedAmmoItemId("Ammo_Rifle");
        ammo.setLoadedAmmoItemId("Ammo_Rifle");
        ammo.setLoadedAmmoIcon("Icons/Rifle.png");
        // Stamped but never tracked: after a restart the id is on the stack and the store knows nothing.
        ItemStack stamped = RuntimeItemIdentity.assign(new ItemStack("Test_Rifle")).stack();
        // writeAmmo returns the stack that carries the ammo; reading it back must equal a snapshot
        // of the component.
        ItemStack saved = RuntimeWeaponPersistence.writeAmmo(stamped, ammo);
        assertEquals(RuntimeWeaponPersistence.snapshot(ammo), RuntimeWeaponPersistence.readAmmo(saved));

        // Capacity 99 is ignored: with ammo in the metadata, the state is rebuilt from it, so the
        // snapshot still shows 7 of 30.
        RuntimeWeaponStateAccess.AmmoState state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(saved, 99);
        // The state keeps the stamped runtime id instead of giving the stack a new one.
        assertEquals(RuntimeItemIdentity.resolve(stamped), RuntimeItemIdentity.resolve(state.stack()));
        assertTrue(state.ammo().initialized());
        // The loaded state matches what is stored, so it starts out not dirty.
        assertFalse(state.ammo().dirty());
        assertEquals(RuntimeWeaponPersistence.snapshot(ammo), RuntimeWeaponPersistence.snapshot(state.ammo()));
        // A stack with no ammo metadata reads back as null.
        assertNull(RuntimeWeaponPersistence.readAmmo(new ItemStack("Test_Rifle")));
    }

    @Test
    void stackWithoutAmmoMetadataStartsFull() {
        WeaponAmmoSettings settings = new WeaponAmmoSettings();
        settings.setCapacity(12);
        assertEquals(12, RuntimeWeaponStateAccess.resolveMaxAmmo(settings));
        // With no settings, the max ammo falls back to 1.
        assertEquals(1, RuntimeWeaponStateAccess.resolveMaxAmmo((WeaponAmmoSettings) null));

        RuntimeWeaponStateAccess.AmmoState state = RuntimeWeaponStateAccess.ensureAmmoForInteraction(
                new ItemStack("Test_Pistol"), RuntimeWeaponStateAccess.resolveMaxAmmo(settings));
        // There is no metadata, so ammo, max ammo and effective ammo are all seeded to the
        // capacity of 12.
        assertEquals(12, state.ammo().ammo());
        assertEquals(12, state.ammo().maxAmmo());
        assertEquals(12, state.ammo().effectiveAmmo());
        assertTrue(state.ammo().initialized());
        // Seeded once: a later call with another capacity keeps the live state.
        state.ammo().setAmmo(3);
        // assertSame shows that the live object is reused, so capacity 50 has no effect and the 3
        // set above remains.
        assertSame(state.ammo(), RuntimeWeaponStateAccess.ensureAmmoForInteraction(state.stack(), 50).ammo());
        assertEquals(3, state.ammo().ammo());
    }

    @Test
    void ensureTrackedKeepsTheRefAndAnnouncesItOnce() {
        List<RuntimeItemRef> tracked = new ArrayList<>();
        // Subscribed on the global bus, so the list can also collect refs tracked by other tests;
        // the count below filters to this test's ref.
        EventBus.global().subscribe(RuntimeItemTrackedEvent.class, EventPhase.NOTIFICATION, EventPriority.NORMAL,
                "test", e -> tracked.add(e.runtimeRef()));
        RuntimeItemIdentity.Assignment first = ItemRuntimeEcs.ensureTracked(new ItemStack("Test_Shotgun"));
        assertTrue(first.created());
        // Tracking an already tracked stack reports created false, the same ref and the very same
        // stack instance.
        RuntimeItemIdentity.Assignment again = ItemRuntimeEcs.ensureTracked(first.stack());
        assertFalse(again.created());
        assertEquals(first.ref(), again.ref());
        assertSame(first.stack(), again.stack());
        // Exactly one tracked event for this ref, although ensureTracked ran twice.
        assertEquals(1, tracked.stream().filter(first.ref()::equals).count());

        // A null ref yields null rather than an exception.
        assertNull(ItemRuntimeEcs.getComponent(null, FireDelayComponent.getComponentType()));
        FireDelayComponent delay = ItemRuntimeEcs.ensureComponent(first.ref(), FireDelayComponent.getComponentType());
        // ensureComponent created the component, and getComponent returns that same instance.
        assertSame(delay, ItemRuntimeEcs.getComponent(first.ref(), FireDelayComponent.getComponentType()));
        ItemRuntimeEcs.untrack(first.ref());
        // untrack drops the item's components along with its ref.
        assertNull(ItemRuntimeEcs.getComponent(first.ref(), FireDelayComponent.getComponentType()));
    }

    @Test
    void fireDelayBlocksUntilReady() {
        FireDelayComponent delay = new FireDelayComponent();
        // A fresh delay does not block, even at time 0.
        assertFalse(delay.blocksAt(0));
        delay.setDelay(1000, 250);
        // readyAt = 1000 + 250 = 1250.
        assertEquals(1250, delay.readyAtMs());
        assertEquals(250, delay.durationMs());
        assertTrue(delay.blocksAt(1000));
        assertTrue(delay.blocksAt(1249));
        // The window is half-open: 1000 and 1249 block, while 1250 is already ready.
        assertFalse(delay.blocksAt(1250));
    }
}
