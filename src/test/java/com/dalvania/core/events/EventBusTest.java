/*
 * Exercises EventBus delivery order, the handling of a failing handler, cancellation and tracing.
 * It uses small local event types whose handlers append to a shared list, so the order of calls
 * can be asserted.
 */
package com.dalvania.core.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {
    record Ping(List<String> log) implements Event {}

    record Pong(List<String> log) implements Event {}

    /**
     * Counts its deliveries in seen, so a test can tell whether handlers still run after the event
     * is cancelled.
     */
    static final class Stop implements CancellableEvent {
        boolean cancelled;
        int seen;

        public boolean isCancelled() { return cancelled; }

        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    }

    @Test
    void mutationBeforeNotificationThenPriorityThenOrderAndReentrant() {
        EventBus bus = new EventBus();
        bus.subscribe(Ping.class, EventPhase.NOTIFICATION, EventPriority.FIRST, "n", e -> e.log().add("n"));
        bus.subscribe(Ping.class, EventPhase.MUTATION, EventPriority.LAST, "mLast", e -> e.log().add("mLast"));
        bus.subscribe(Ping.class, EventPhase.MUTATION, EventPriority.NORMAL, "m1", e -> {
            e.log().add("m1");
            bus.publish(new Pong(e.log()));
        });
        bus.subscribe(Ping.class, EventPhase.MUTATION, EventPriority.NORMAL, "m2", e -> e.log().add("m2"));
        // This handler runs first but its exception does not reach publish, since the remaining
        // handlers still log their entries.
        bus.subscribe(Ping.class, EventPhase.MUTATION, EventPriority.EARLY, "boom", e -> {
            throw new IllegalStateException("handler failure is logged");
        });
        bus.subscribe(Pong.class, EventPhase.MUTATION, EventPriority.NORMAL, "pong", e -> e.log().add("pong"));

        Ping ping = new Ping(new ArrayList<>());
        bus.publish(ping);
        assertEquals(List.of("m1", "pong", "m2", "mLast", "n"), ping.log());
    }

    @Test
    void cancelKeepsDeliveringAndLaterListenerMayClearIt() {
        EventBus bus = new EventBus();
        // Cancelling at NORMAL does not stop the LATE handler, so both increments happen and seen
        // ends at 2.
        bus.subscribe(Stop.class, EventPhase.MUTATION, EventPriority.NORMAL, "cancel", e -> { e.seen++; e.setCancelled(true); });
        bus.subscribe(Stop.class, EventPhase.MUTATION, EventPriority.LATE, "see", e -> e.seen++);
        Stop stop = new Stop();
        bus.publish(stop);
        assertTrue(stop.isCancelled());
        assertEquals(2, stop.seen);

        // The NOTIFICATION handler still runs on the cancelled event and may clear the flag. It
        // does not count, so seen stays 2.
        bus.subscribe(Stop.class, EventPhase.NOTIFICATION, EventPriority.NORMAL, "clear", e -> e.setCancelled(false));
        Stop again = new Stop();
        bus.publish(again);
        assertFalse(again.isCancelled());
        assertEquals(2, again.seen);
    }

    @Test
    void traceSendsOneLinePerEvent() {
        EventBus bus = new EventBus();
        // The nested Pong has no handlers and its trace line comes before the Ping line. This
        // shows an event's line is sent after its handlers have all run, listing their names
        // across both phases.
        bus.subscribe(Ping.class, EventPhase.MUTATION, EventPriority.NORMAL, "A.first", e -> bus.publish(new Pong(e.log())));
        bus.subscribe(Ping.class, EventPhase.NOTIFICATION, EventPriority.NORMAL, "B.second", e -> {});
        List<String> lines = new ArrayList<>();
        bus.setTrace(lines::add);
        assertTrue(bus.isTracing());
        bus.publish(new Ping(new ArrayList<>()));
        // A null trace turns tracing off, so the second Ping adds no line.
        bus.setTrace(null);
        bus.publish(new Ping(new ArrayList<>()));
        assertFalse(bus.isTracing());
        assertEquals(List.of("Pong: (no handlers)", "Ping: A.first, B.second"), lines);
    }
}
