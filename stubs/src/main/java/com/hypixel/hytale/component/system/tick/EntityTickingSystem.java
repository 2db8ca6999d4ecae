// Stand-in for the Hytale server API (not the real server): ticks once per tick for each matching entity.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

public abstract class EntityTickingSystem<E> implements ISystem<E> {
    public abstract Query<E> getQuery();

    public abstract void tick(float dt, int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> commandBuffer);

    public boolean isParallel(int chunkSize, int taskCount) { return false; }
}
