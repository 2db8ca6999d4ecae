// Stand-in for the Hytale server API (not the real server): the server's worlds and connected players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private volatile World defaultWorld;

    public static Universe get() { return INSTANCE; }

    public List<PlayerRef> getPlayers() { return players; }

    public World getWorld(String name) { return worlds.get(name); }

    public World getDefaultWorld() { return defaultWorld; }

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
        if (defaultWorld == null) defaultWorld = world;
    }

    public void removeWorld(World world) {
        worlds.remove(world.getName());
        if (defaultWorld == world) defaultWorld = null;
    }
}
