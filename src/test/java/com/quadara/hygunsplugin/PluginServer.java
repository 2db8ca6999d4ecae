/*
 * Test harness that starts the plug-in classes on StandInServer with one or more packs and records
 * chosen event types from the global bus. It gives tests helpers to run console lines, run code on
 * the world's executor, poll for a condition and set up the player's inventory. Each test class
 * creates one and closes it when done. Inventory access goes through onWorld so it runs on the
 * world's executor.
 */
package com.quadara.hygunsplugin;

import com.dalvania.core.events.Event;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import standin.ClientOutput;
import standin.StandInServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in (target/classes) on the stand-in server with examples/pack, as the README starts it. */
public final class PluginServer implements AutoCloseable {
    public final StandInServer server;
    /**
     * Copy-on-write, so tests can read and filter it while bus listeners add to it.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();

    @SafeVarargs
    public PluginServer(Class<? extends Event>... recorded) throws Exception {
        this(List.of(Path.of("examples/pack")), recorded);
    }

    @SafeVarargs
    public PluginServer(List<Path> packs, Class<? extends Event>... recorded) throws Exception {
        // Clearing first lets later offsets into ClientOutput.lines() count only this server's
        // output.
        ClientOutput.clear();
        // The plug-in classes directory comes from the hyguns.pluginClasses system property,
        // defaulting to target/classes.
        server = StandInServer.start(List.of(Path.of(System.getProperty("hyguns.pluginClasses", "target/classes"))), packs);
        for (Class<? extends Event> type : recorded) {
            // Each recorded type gets a NOTIFICATION listener named "PluginServer" that appends
            // the event to events.
            EventBus.global().subscribe(type, EventPhase.NOTIFICATION, EventPriority.NORMAL, "PluginServer", events::add);
        }
    }

    /** Runs a console line, then lets the chains it queued run. */
    public List<String> command(String line) throws Exception {
        // The command's own reply lines come first, followed by whatever the client saw during one
        // tick.
        List<String> lines = new CopyOnWriteArrayList<>(server.command(line));
        int before = ClientOutput.lines().size();
        server.tick(1);
        List<String> all = ClientOutput.lines();
        // The Math.min keeps subList valid if the output has fewer lines than before, where it
        // would otherwise throw.
        lines.addAll(all.subList(Math.min(before, all.size()), all.size()));
        return lines;
    }

    /**
     * An exception thrown by the task is rethrown from get wrapped in an ExecutionException. A
     * task that does not finish within 5 s ends in a TimeoutException.
     */
    public <T> T onWorld(Callable<T> task) throws Exception {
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

    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 5 s and fails with a message naming what was awaited.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }

    public <E extends Event> List<E> events(Class<E> type) {
        // Keeps the events of the given type in the order they were recorded.
        return events.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public void clearEvents() {
        events.clear();
    }

    public ItemContainer hotbar() {
        return server.player().getInventory().getHotbar();
    }

    /** Empties the inventory, puts the stacks in hotbar slots 0.. and makes slot 0 active. */
    public void hold(ItemStack... stacks) throws Exception {
        onWorld(() -> {
            var inventory = server.player().getInventory();
            for (ItemContainer section : List.of(inventory.getHotbar(), inventory.getStorage(), inventory.getBackpack())) {
                for (short slot = 0; slot < section.getCapacity(); slot++) {
                    section.setItemStackForSlot(slot, null, false);
                }
            }
            for (short slot = 0; slot < stacks.length; slot++) {
                inventory.getHotbar().setItemStackForSlot(slot, stacks[slot], false);
            }
            inventory.setActiveHotbarSlot((byte) 0);
            return null;
        });
        events.clear();
    }

    public ItemStack held() throws Exception {
        // Reads hotbar slot 0, which hold makes the active slot.
        return onWorld(() -> hotbar().getItemStack((short) 0));
    }

    @Override
    public void close() {
        server.stop();
    }
}
