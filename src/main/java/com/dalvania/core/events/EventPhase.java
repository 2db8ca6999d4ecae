package com.dalvania.core.events;

/**
 * MUTATION handlers may change the event; NOTIFICATION handlers run after all of them and see the
 * final state.
 */
public enum EventPhase {
    MUTATION,
    NOTIFICATION
}
