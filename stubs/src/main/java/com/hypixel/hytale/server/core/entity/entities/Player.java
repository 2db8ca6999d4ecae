// Stand-in for the Hytale server API (not the real server): the component of a player entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = EntityStore.REGISTRY.registerComponent(Player.class, null);
    private final PlayerRef playerRef;
    private final Inventory inventory;
    private final PageManager pageManager = new PageManager(this);
    private volatile World world;
    private volatile boolean removed;

    public Player(PlayerRef playerRef, Inventory inventory) {
        this.playerRef = playerRef;
        this.inventory = inventory;
    }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public PlayerRef getPlayerRef() { return playerRef; }

    public Ref<EntityStore> getReference() { return playerRef.getReference(); }

    public World getWorld() { return world; }

    public void setWorld(World world) { this.world = world; }

    public boolean wasRemoved() { return removed; }

    public void markRemoved() { removed = true; }

    /** The stand-in's players are always in Adventure mode. */
    public GameMode getGameMode() { return GameMode.Adventure; }

    public PageManager getPageManager() { return pageManager; }

    public Inventory getInventory() { return inventory; }

    public void sendMessage(Message message) { playerRef.sendMessage(message); }
}
