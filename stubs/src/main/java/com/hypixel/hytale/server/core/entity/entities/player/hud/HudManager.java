// Stand-in for the Hytale server API (not the real server): the custom HUDs shown to a player, by id.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HudManager {
    private static final Map<java.util.UUID, HudManager> BY_PLAYER = new ConcurrentHashMap<>();
    private final Map<String, CustomUIHud> huds = new ConcurrentHashMap<>();

    public static HudManager of(PlayerRef playerRef) { return BY_PLAYER.computeIfAbsent(playerRef.getUuid(), k -> new HudManager()); }

    public CustomUIHud getCustomHud(String id) { return huds.get(id); }

    public Map<String, CustomUIHud> getCustomHuds() { return Map.copyOf(huds); }

    void shown(CustomUIHud hud) { huds.put(hud.getId(), hud); }

    boolean hidden(CustomUIHud hud) { return huds.remove(hud.getId(), hud); }
}
