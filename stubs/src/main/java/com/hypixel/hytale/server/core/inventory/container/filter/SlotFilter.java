// Stand-in for the Hytale server API (not the real server): decides whether an action on one slot is allowed.
package com.hypixel.hytale.server.core.inventory.container.filter;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

@FunctionalInterface
public interface SlotFilter {
    boolean test(FilterActionType action, ItemContainer container, short slot, ItemStack stack);
}
