// Stand-in for the Hytale server API (not the real server): ticks once per tick for the whole store.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

public abstract class TickingSystem<E> implements ISystem<E> {
    public abstract void tick(float dt, int systemIndex, Store<E> store);
}
