// Stand-in for the Hytale server API (not the real server): global container filter.
package com.hypixel.hytale.server.core.inventory.container.filter;

public enum FilterType {
    ALLOW_ALL, DENY_ALL, ALLOW_INPUT_ONLY, ALLOW_OUTPUT_ONLY;

    public boolean allows(FilterActionType action) {
        return this == ALLOW_ALL || (action == FilterActionType.ADD ? this == ALLOW_INPUT_ONLY : this == ALLOW_OUTPUT_ONLY);
    }
}
