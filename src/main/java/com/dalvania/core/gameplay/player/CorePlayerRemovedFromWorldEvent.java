package com.dalvania.core.gameplay.player;

import com.dalvania.core.events.Event;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player entity is being taken out of a world; holder carries its components, which listeners
 * may still change before it leaves.
 */
public record CorePlayerRemovedFromWorldEvent(@Nonnull Holder<EntityStore> holder,
                                              @Nullable World world) implements Event {
}
