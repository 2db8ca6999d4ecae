// Stand-in for the Hytale server API (not the real server): a player's camera; records only (zoom, reset, shake), no rendering.
package com.hypixel.hytale.server.core.entity.entities.player.camera;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.ClientOutput;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CameraManager {
    private static final Map<UUID, CameraManager> CAMERAS = new ConcurrentHashMap<>();
    private final String username;
    private volatile float zoom = 1.0f;

    private CameraManager(String username) { this.username = username; }

    public static CameraManager get(PlayerRef playerRef) {
        return CAMERAS.computeIfAbsent(playerRef.getUuid(), id -> new CameraManager(playerRef.getUsername()));
    }

    public void setZoom(float factor, long transitionMs, String easing) {
        zoom = factor;
        ClientOutput.print("[camera " + username + "] zoom " + factor + " over " + transitionMs + " ms " + easing);
    }

    public void resetZoom() {
        zoom = 1.0f;
        ClientOutput.print("[camera " + username + "] zoom reset");
    }

    public void shake(float intensity) { ClientOutput.print("[camera " + username + "] shake " + intensity); }

    public float zoom() { return zoom; }
}
