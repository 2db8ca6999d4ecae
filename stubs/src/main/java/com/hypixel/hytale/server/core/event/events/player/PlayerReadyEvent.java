// Stand-in for the Hytale server API (not the real server): a player's entity is in the world and ready.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerReadyEvent {
    private final Ref<EntityStore> ref;
    private final Player player;

    public PlayerReadyEvent(Ref<EntityStore> ref, Player player) {
        this.ref = ref;
        this.player = player;
    }

    public Ref<EntityStore> getRef() { return ref; }

    public Player getPlayer() { return player; }
}
