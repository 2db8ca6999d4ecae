/*
 * Abstract per-entity system over store type S: subclasses supply the query that picks entities,
 * and a tick that receives elapsed seconds, the entity's chunk index, the store and a command
 * buffer.
 */
package com.quadara.hygunsplugin.runtime.item.ecs;

import javax.annotation.Nonnull;

public abstract class RuntimeEntityTickingSystem<S> {

    @Nonnull
    public abstract RuntimeQuery<S> getQuery();

    public abstract void tick(float deltaSeconds,
                              int entityIndex,
                              @Nonnull RuntimeArchetypeChunk<S> archetypeChunk,
                              @Nonnull RuntimeStore<S> store,
                              @Nonnull RuntimeCommandBuffer<S> commandBuffer);
}
