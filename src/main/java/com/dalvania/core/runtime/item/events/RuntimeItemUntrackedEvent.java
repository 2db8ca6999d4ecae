/*
 * Immutable event payload for a runtime item that is no longer tracked, carrying only its runtime
 * reference plus an optional item id and owner world name.
 */
package com.dalvania.core.runtime.item.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record RuntimeItemUntrackedEvent(@Nonnull RuntimeItemRef runtimeRef,
                                        @Nullable String itemId,
                                        @Nullable String ownerWorldName) implements Event {}
