/*
 * Immutable event payload for a runtime item that has become tracked: its runtime reference, the
 * item stack, an optional item id and owner world name, and a runtimeIdCreated flag.
 */
package com.dalvania.core.runtime.item.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record RuntimeItemTrackedEvent(@Nonnull RuntimeItemRef runtimeRef,
                                      @Nonnull ItemStack stack,
                                      @Nullable String itemId,
                                      @Nullable String ownerWorldName,
                                      boolean runtimeIdCreated) implements Event {}
