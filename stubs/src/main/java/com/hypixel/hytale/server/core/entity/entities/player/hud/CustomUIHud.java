// Stand-in for the Hytale server API (not the real server): a custom HUD layer of one player.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.ClientOutput;
import standin.UiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CustomUIHud {
    /** The HUD shown per player and id. */
    private static final Map<String, CustomUIHud> SHOWN = new ConcurrentHashMap<>();
    private final PlayerRef playerRef;
    private final String id;
    private final int zIndex;
    private final UiClient client;

    public CustomUIHud(PlayerRef playerRef, String id, int zIndex) {
        this.playerRef = playerRef;
        this.id = id;
        this.zIndex = zIndex;
        this.client = new UiClient("hud " + id);
    }

    protected abstract void build(UICommandBuilder commandBuilder);

    private String key() { return playerRef.getUuid() + "/" + id; }

    /** Builds the HUD and shows it (replacing a HUD of the same id). */
    public void show() {
        UICommandBuilder commands = new UICommandBuilder();
        build(commands);
        client.reset();
        client.send("show for " + playerRef.getUsername() + " z " + zIndex, commands, null);
        SHOWN.put(key(), this);
    }

    public void update(UICommandBuilder commands) { client.send("update", commands, null); }

    public void hide() {
        if (SHOWN.remove(key(), this)) ClientOutput.print("hud " + id + " hide");
    }
}
