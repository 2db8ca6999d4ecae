// Stand-in for the Hytale server API (not the real server): what a plug-in is created with.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public record JavaPluginInit(Path file, String name) {
}
