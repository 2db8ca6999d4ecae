// Stand-in for the Hytale server API (not the real server): visits the interactions of a tree; returning true stops the walk.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

@FunctionalInterface
public interface Collector {
    boolean collect(StringTag tag, InteractionContext context, Interaction interaction);
}
