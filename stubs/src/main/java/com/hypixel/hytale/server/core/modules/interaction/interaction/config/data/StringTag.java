// Stand-in for the Hytale server API (not the real server): the tag naming a branch while walking an interaction tree.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

public record StringTag(String tag) {
    public static StringTag of(String tag) {
        return new StringTag(tag);
    }
}
