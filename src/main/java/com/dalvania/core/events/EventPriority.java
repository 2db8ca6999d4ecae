package com.dalvania.core.events;

/**
 * Order inside one phase, FIRST running first. Equal priorities run in subscription order.
 */
public enum EventPriority {
    FIRST,
    EARLY,
    NORMAL,
    LATE,
    LAST
}
