package com.dalvania.core.events;

/**
 * Marker for everything published on the {@link EventBus}.
 */
public interface Event {
}
