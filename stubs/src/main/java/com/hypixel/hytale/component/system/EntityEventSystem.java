// Stand-in for the Hytale server API (not the real server): handles one event class for each matching entity it is sent to.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityEventSystem<E, Ev> implements ISystem<E> {
    private final Class<Ev> eventType;

    protected EntityEventSystem(Class<Ev> eventType) { this.eventType = eventType; }

    public Class<Ev> getEventType() { return eventType; }

    public abstract Query<E> getQuery();

    public abstract void handle(int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> commandBuffer, Ev event);
}
