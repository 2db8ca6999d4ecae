// Stand-in for the Hytale server API (not the real server): a custom UI page shown to one player.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.UiClient;

public abstract class CustomUIPage {
    protected PlayerRef playerRef;
    final UiClient client = new UiClient("page " + getClass().getSimpleName());
    volatile PageManager manager;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
    }

    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, Store<EntityStore> store) {
    }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    /** Pushes a partial update to the client (any thread), never ahead of the page's open. */
    protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        PageManager m = manager;
        if (m == null) return;
        synchronized (m) {
            if (clear) client.reset();
            client.send("update", commandBuilder, eventBuilder);
        }
    }

    public void close() {
        PageManager m = manager;
        if (m != null) m.closeCustomPage();
    }
}
