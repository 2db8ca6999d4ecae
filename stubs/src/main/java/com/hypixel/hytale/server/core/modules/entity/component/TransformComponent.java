// Stand-in for the Hytale server API (not the real server): an entity's position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

public class TransformComponent implements Component<EntityStore> {
    private final Vector3d position;

    public TransformComponent(Vector3d position) { this.position = position; }

    public TransformComponent() { this(new Vector3d()); }

    public Vector3d getPosition() { return position; }
}
