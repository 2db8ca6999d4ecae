// Stand-in for the Hytale server API (not the real server): an ECS system.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

public interface ISystem<E> {
    default Set<Dependency<E>> getDependencies() { return Set.of(); }
}
