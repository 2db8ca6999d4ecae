/*
 * Checks that creating an EnsCore from a plugin context exposes the global event bus and the
 * plugin path, and that the core converts the platform's drain-from-world event, dispatched on the
 * plugin's own registry, into a CorePlayerRemovedFromWorldEvent on the global bus.
 */
package com.dalvania.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.gameplay.player.CorePlayerRemovedFromWorldEvent;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EnsCoreTest {
    @Test
    void createWiresThePlayerBridgeToTheGlobalBus() {
        JavaPlugin plugin = new JavaPlugin(new JavaPluginInit(Path.of("plugin.jar"), "Test")) {};
        EnsCore core = EnsCore.create(EnsCoreContext.builder(plugin).build());
        assertSame(EventBus.global(), core.events());
        assertEquals(Path.of("plugin.jar"), core.context().pluginPath());

        Holder<EntityStore> holder = new Holder<>();
        List<CorePlayerRemovedFromWorldEvent> seen = new ArrayList<>();
        // Because the bus is global, the listener keeps only events that carry this test's holder
        // instance, so the count cannot include events published elsewhere.
        EventBus.global().subscribe(CorePlayerRemovedFromWorldEvent.class, EventPhase.NOTIFICATION, EventPriority.NORMAL,
                "test.removed", e -> { if (e.holder() == holder) seen.add(e); });
        World world = new World("core-test");
        // The test passes only if this single dispatch produces exactly one core event, and that
        // event carries the same world instance.
        plugin.getEventRegistry().dispatch(new DrainPlayerFromWorldEvent(holder, world));
        assertEquals(1, seen.size());
        assertSame(world, seen.get(0).world());
    }
}
