package com.dalvania.core.events;

/**
 * An event a listener may cancel. Delivery goes on after a cancel, so a later listener may clear
 * it again; the publisher reads isCancelled() once publish returns.
 */
public interface CancellableEvent extends Event {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
