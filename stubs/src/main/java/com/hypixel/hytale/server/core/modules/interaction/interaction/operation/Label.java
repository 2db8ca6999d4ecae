// Stand-in for the Hytale server API (not the real server): a position in a compiled interaction chain (-1 until resolved).
package com.hypixel.hytale.server.core.modules.interaction.interaction.operation;

public final class Label {
    int index = -1;

    public int getIndex() {
        return index;
    }
}
