// Stand-in for the Hytale server API (not the real server): sent to a window's close callbacks.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

public record WindowCloseEvent(Window window) {
}
