/*
 * Checks that committing a change to a held stack's metadata, directly or through
 * HeldItemSync.updateHeldItem, first asks the BeforeHeldStackMetadataChangeEvent listeners. It
 * then writes the new stack into the hotbar slot and the context, and only afterwards fires the
 * after events. Each test instance builds one entity in its own world with the gun in hotbar slot
 * 0 and subscribes listeners that record into log. The cancel field lets a test make the before
 * listener veto the change.
 */
package com.dalvania.core.support.hytale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.support.hytale.events.BeforeHeldStackMetadataChangeEvent;
import com.dalvania.core.support.hytale.events.HeldStackMetadataChangedEvent;
import com.dalvania.core.support.hytale.events.RuntimeItemIdentityChangedEvent;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonString;
import org.junit.jupiter.api.Test;

class ItemStackMutationServiceTest {
    /**
     * Holds only events whose entity ref is this instance's ref, in the order they were delivered.
     */
    private final List<String> log = new ArrayList<>();
    private final InventoryComponent.Hotbar hotbar = new InventoryComponent.Hotbar();
    private final Ref<EntityStore> ref;
    private final InteractionContext context;
    private final ItemStack gun = new ItemStack("Gun", 1, 10, 10, null);
    /**
     * Read by the before listener at the moment the event is delivered, so it must be set before
     * the commit call.
     */
    private boolean cancel;

    ItemStackMutationServiceTest() {
        Store<EntityStore> store = new World("mutation-test").getEntityStore().getStore();
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(InventoryComponent.Hotbar.getComponentType(), hotbar);
        ref = store.addEntity(holder);
        hotbar.getContainer().setItemStackForSlot((short) 0, gun);
        context = InteractionContext.forInteraction(null, ref, InteractionType.Primary, store);
        // The global bus keeps the listeners of earlier test instances. The ref identity checks
        // below keep each instance's log limited to its own entity.
        EventBus bus = EventBus.global();
        bus.subscribe(BeforeHeldStackMetadataChangeEvent.class, EventPhase.MUTATION, EventPriority.NORMAL, "test.before", e -> {
            if (e.playerEntityRef() == ref) {
                log.add("before");
                e.setCancelled(cancel);
            }
        });
        bus.subscribe(HeldStackMetadataChangedEvent.class, EventPhase.NOTIFICATION, EventPriority.NORMAL, "test.after", e -> {
            if (e.playerEntityRef() == ref) {
                // Compares the event's stack with the slot's current content. "true" shows the
                // slot was written before this notification ran.
                log.add("after, slot holds new: " + e.updatedStack().equals(hotbar.getContainer().getItemStack((short) 0)));
            }
        });
        bus.subscribe(RuntimeItemIdentityChangedEvent.class, EventPhase.NOTIFICATION, EventPriority.NORMAL, "test.identity", e -> {
            if (e.playerEntityRef() == ref) {
                log.add("identity");
            }
        });
    }

    @Test
    void committedChangeIsWrittenBeforeTheAfterEvents() {
        ItemStack updated = gun.withMetadata("Ammo", new BsonString("3"));
        // A committed change returns the updated instance itself and also updates the context's
        // held item.
        assertSame(updated, HeldItemSync.updateHeldItem(context, ref, gun, updated));
        assertEquals(updated, hotbar.getContainer().getItemStack((short) 0));
        assertEquals(updated, context.getHeldItem());
        assertEquals(List.of("before", "after, slot holds new: true"), log);

        log.clear();
        // The stamped stack differs from updated through its runtime identity. Committing it also
        // fires RuntimeItemIdentityChangedEvent, after the after event.
        ItemStack stamped = RuntimeItemIdentity.assign(updated).stack();
        ItemStackMutationService.commitHeldMetadataChange(context, ref, updated, stamped, "test");
        assertEquals(List.of("before", "after, slot holds new: true", "identity"), log);
    }

    @Test
    void cancelledOrUnchangedChangeKeepsTheOldStack() {
        cancel = true;
        ItemStack updated = gun.withMetadata("Ammo", new BsonString("0"));
        // A vetoed change returns the old instance and leaves the slot untouched. Only the before
        // event is logged.
        assertSame(gun, ItemStackMutationService.commitHeldMetadataChange(context, ref, gun, updated, "test"));
        assertEquals(gun, hotbar.getContainer().getItemStack((short) 0));
        assertEquals(List.of("before"), log);

        log.clear();
        // A new stack equal to the old one counts as no change: the old instance comes back and no
        // event fires, not even the before event.
        assertSame(gun, ItemStackMutationService.commitHeldMetadataChange(context, ref, gun, new ItemStack("Gun", 1, 10, 10, null), "test"));
        assertTrue(log.isEmpty());
    }
}
