// Stand-in for the Hytale server API (not the real server): an entity's own root interaction ids by type (they win over the held item's).
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;
import java.util.EnumMap;
import java.util.Map;

public class Interactions implements Component<EntityStore> {
    private final Map<InteractionType, String> ids = new EnumMap<>(InteractionType.class);
    @Nullable
    private String interactionHint;

    public static ComponentType<EntityStore, Interactions> getComponentType() {
        return InteractionModule.get().getInteractionsComponentType();
    }

    @Nullable
    public String getInteractionId(InteractionType type) {
        return ids.get(type);
    }

    public void setInteractionId(InteractionType type, String id) {
        ids.put(type, id);
    }

    public void removeInteractionId(InteractionType type) {
        ids.remove(type);
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    @Nullable
    public String getInteractionHint() {
        return interactionHint;
    }

    @Override
    public Interactions clone() {
        Interactions copy = new Interactions();
        copy.ids.putAll(ids);
        copy.interactionHint = interactionHint;
        return copy;
    }
}
