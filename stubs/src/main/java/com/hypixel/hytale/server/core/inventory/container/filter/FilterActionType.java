// Stand-in for the Hytale server API (not the real server): the kind of slot change a filter is asked about.
package com.hypixel.hytale.server.core.inventory.container.filter;

public enum FilterActionType {
    ADD, REMOVE, DROP
}
