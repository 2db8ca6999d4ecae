/*
 * Starts the plug-in on a test server with a temporary pack that adds a queueing interaction, a
 * cast root with a cooldown, two rune items and a gun. It then checks what
 * RuneAbilityCasting.queue and isExplicitRuneCast report from inside running chains. RUNS is the
 * only path from the interaction back to the assertions, so each round clears it first.
 */
package com.dalvania.core.support.hytale;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.quadara.hygunsplugin.PluginServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ClientOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Rune casts with the plug-in's StartSystem: a gun's Ability1 queues the Ability2 of the carried
 * cast item, whose root (5 s cooldown) runs the same queueing interaction again.
 */
class RuneAbilityCastingTest {
    /** Each run of the queueing interaction: type, held section and item, explicit cast, queue's answer. */
    private static final List<String> RUNS = new CopyOnWriteArrayList<>();
    /**
     * One server for the whole class, created in start and closed in stop.
     */
    private static PluginServer s;

    /** A caller's interaction: queues an Ability2 rune cast while its chain runs. */
    public static final class QueueRuneInteraction extends SimpleInstantInteraction {
        /**
         * Built on SimpleInstantInteraction.CODEC with no fields of its own. It is registered
         * under Test_QueueRune so a pack's "Type" of that name decodes to this class.
         */
        public static final BuilderCodec<QueueRuneInteraction> CODEC =
                BuilderCodec.builder(QueueRuneInteraction.class, QueueRuneInteraction::new, SimpleInstantInteraction.CODEC).build();

        @Override
        protected void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
            // For the gun's own run this yields "Ability1 -1 Test_Rune_Gun explicit=false", to
            // which the queue result is appended.
            String seen = type + " " + context.getHeldItemSectionId() + " " + context.getHeldItem().getItemId()
                    + " explicit=" + RuneAbilityCasting.isExplicitRuneCast(context);
            RUNS.add(seen + " queued=" + RuneAbilityCasting.queue(context, InteractionType.Ability2, cooldownHandler));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Registered before the server is created, since the server reads the pack that names this
        // type.
        Interaction.CODEC.register("Test_QueueRune", QueueRuneInteraction.class, QueueRuneInteraction.CODEC);
        Path pack = Files.createTempDirectory("rune");
        write(pack, "Interactions/Test_QueueRune.json", "{\"Type\":\"Test_QueueRune\"}");
        write(pack, "RootInteractions/Test_Rune_Queue.json", "{\"Interactions\":[\"Test_QueueRune\"]}");
        // Same interaction as the queue root, plus a 5 s cooldown. The cooldown is what makes the
        // last round's queue answer false.
        write(pack, "RootInteractions/Test_Rune_Cast.json", "{\"Interactions\":[\"Test_QueueRune\"],\"Cooldown\":{\"Cooldown\":5}}");
        // Both rune items bind the same cast root, so switching between them changes the cast item
        // but not the root.
        write(pack, "Items/Test_Rune.json", "{\"Interactions\":{\"Ability2\":\"Test_Rune_Cast\"}}");
        write(pack, "Items/Test_Rune_Other.json", "{\"Interactions\":{\"Ability2\":\"Test_Rune_Cast\"}}");
        // A gun, so HeldItemAbilityOverrides binds its Ability2 (the cast root too) on the player.
        write(pack, "Items/Test_Rune_Gun.json", "{\"Interactions\":{\"Ability1\":\"Test_Rune_Queue\",\"Ability2\":\"Test_Rune_Cast\"},"
                + "\"HyGuns\":{\"GunSettings\":{\"Ammo\":{\"Capacity\":6,\"Type\":\"Rifle\"}}}}");
        // examples/pack is passed ahead of the temporary pack.
        s = new PluginServer(List.of(Path.of("examples/pack"), pack));
    }

    private static void write(Path pack, String file, String json) throws Exception {
        // Every file lands under Server/Item of the temporary pack.
        Path path = pack.resolve("Server/Item/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, json);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** Uses Ability1, optionally changes the cast item once the cast is queued, then lets it start; what was printed. */
    private static List<String> queueAndStart(String castItemChange) throws Exception {
        // Runs on the world's executor. The output is sliced from the size taken before, so only
        // lines printed by this call come back.
        return s.onWorld(() -> {
            int before = ClientOutput.lines().size();
            s.server.command("use Ability1");
            // The first tick runs the Ability1 chain, which queues the cast. The optional command
            // then changes the cast item before the second tick lets the queued cast start.
            s.server.tick(1);
            if (castItemChange != null) s.server.command(castItemChange);
            s.server.tick(1);
            return List.copyOf(ClientOutput.lines().subList(before, ClientOutput.lines().size()));
        });
    }

    @Test
    void aQueuedCastRunsAsAnExplicitRuneCastOnceUntilItsCooldownEnds() throws Exception {
        s.hold(new ItemStack("Test_Rune_Gun"));
        // Picks the rune whose Ability2 the gun's Ability1 queues.
        s.command("cast Test_Rune");

        // Switching to the other rune after queueing cancels the queued cast, so only the gun's
        // run is recorded.
        List<String> changed = queueAndStart("cast Test_Rune_Other");
        assertEquals(List.of("Ability1 -1 Test_Rune_Gun explicit=false queued=true"), RUNS);
        assertTrue(changed.contains("interaction Test_Rune_Cast (Ability2) cancelled"), changed::toString);

        RUNS.clear();
        s.command("cast Test_Rune");
        List<String> cast = queueAndStart(null);
        // This time the cast runs as Ability2 with the rune as held item and a different held
        // section. It counts as explicit, and its own queue call answers false, so the root does
        // not queue itself again.
        assertEquals(List.of("Ability1 -1 Test_Rune_Gun explicit=false queued=true",
                "Ability2 -11 Test_Rune explicit=true queued=false"), RUNS, "not rebound to the gun, and not queued again");
        assertTrue(cast.contains("interaction Test_Rune_Cast (Ability2) finished"), cast::toString);

        RUNS.clear();
        // The 5 s cooldown from the previous round is still running, so the gun's queue call
        // answers false and no cast run follows.
        queueAndStart(null);
        assertEquals(List.of("Ability1 -1 Test_Rune_Gun explicit=false queued=false"), RUNS, "the cast root is cooling down");
    }
}
