package com.dalvania.core.events;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Synchronous in-process event bus. publish delivers to the subscribers of the event's runtime
 * class: every MUTATION handler before any NOTIFICATION handler, inside a phase by priority, then
 * subscription order. Handlers may publish themselves (re-entrant); a cancel does not stop
 * delivery; a throwing handler is logged and the others still run.
 */
public final class EventBus {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final EventBus GLOBAL = new EventBus();
    private static final Comparator<Subscription> ORDER = Comparator
            .comparing((Subscription s) -> s.phase)
            .thenComparing(s -> s.priority)
            .thenComparingLong(s -> s.sequence);

    /** Sorted, copy-on-write lists, so a publish never sees a half-added subscription. */
    private final Map<Class<?>, List<Subscription>> subscriptions = new ConcurrentHashMap<>();
    private long nextSequence;
    @Nullable
    private volatile Consumer<String> traceSink;

    public EventBus() {
    }

    @Nonnull
    public static EventBus global() {
        return GLOBAL;
    }

    public synchronized <E extends Event> void subscribe(@Nonnull Class<E> type,
                                                         @Nonnull EventPhase phase,
                                                         @Nonnull EventPriority priority,
                                                         @Nonnull String name,
                                                         @Nonnull Consumer<E> handler) {
        @SuppressWarnings("unchecked")
        Consumer<Object> untyped = (Consumer<Object>) (Consumer<?>) handler;
        ArrayList<Subscription> list = new ArrayList<>(subscriptions.getOrDefault(type, List.of()));
        list.add(new Subscription(phase, priority, name, untyped, nextSequence++));
        list.sort(ORDER);
        subscriptions.put(type, List.copyOf(list));
    }

    public void publish(@Nonnull Event event) {
        List<Subscription> list = subscriptions.getOrDefault(event.getClass(), List.of());
        Consumer<String> sink = traceSink;
        StringBuilder ran = sink != null ? new StringBuilder() : null;
        for (Subscription subscription : list) {
            if (ran != null) {
                ran.append(ran.length() > 0 ? ", " : "").append(subscription.name);
            }
            try {
                subscription.handler.accept(event);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.atWarning().log("Event handler %s failed on %s: %s",
                        subscription.name, event.getClass().getSimpleName(), e);
            }
        }
        if (sink != null) {
            try {
                sink.accept(event.getClass().getSimpleName() + ": " + (ran.length() > 0 ? ran : "(no handlers)"));
            } catch (RuntimeException e) {
                LOGGER.atWarning().log("Event trace sink failed: %s", e);
            }
        }
    }

    /**
     * While a sink is set, each published event sends it one line naming the handlers that ran.
     * Null turns the trace off.
     */
    public void setTrace(@Nullable Consumer<String> sink) {
        this.traceSink = sink;
    }

    public boolean isTracing() {
        return traceSink != null;
    }

    /** Drops every subscription and the trace, for a plug-in that shuts down. */
    public synchronized void clear() {
        subscriptions.clear();
        traceSink = null;
    }

    private record Subscription(EventPhase phase, EventPriority priority, String name,
                                Consumer<Object> handler, long sequence) {
    }
}
