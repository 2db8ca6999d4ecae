// Stand-in for the Hytale server API (not the real server): a player's open custom page and its windows.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.bson.BsonDocument;
import standin.ClientOutput;

import java.util.List;

public class PageManager {
    private final Player player;
    private volatile CustomUIPage customPage;
    private List<Window> windows = List.of();
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    public PageManager(Player player) { this.player = player; }

    public CustomUIPage getCustomPage() { return customPage; }

    public boolean openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        return openCustomPageWithWindows(ref, store, page);
    }

    /** Refused (false) while another page is open. */
    public synchronized boolean openCustomPageWithWindows(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page,
                                                          Window... windows) {
        if (customPage != null) return false;
        this.ref = ref;
        this.store = store;
        this.windows = List.of(windows);
        customPage = page;
        page.manager = this;
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.client.reset();
        page.build(ref, commands, events, store);
        page.client.send("open for " + player.getPlayerRef().getUsername(), commands, events);
        for (Window w : windows) {
            String capacity = w instanceof ContainerWindow cw ? " capacity " + cw.getItemContainer().getCapacity() : "";
            ClientOutput.print("window open " + w.getClass().getSimpleName() + capacity + " data " + w.getData());
        }
        return true;
    }

    /** Sends a client event payload (JSON) to the open page; false when no interactive page is open. */
    public boolean handleEvent(String json) {
        if (!(customPage instanceof InteractiveCustomUIPage<?> page)) return false;
        page.receive(ref, store, BsonDocument.parse(json));
        return true;
    }

    /** Dismisses the open page: onDismiss, then the windows close. */
    public void closeCustomPage() {
        CustomUIPage page;
        List<Window> open;
        synchronized (this) {
            page = customPage;
            if (page == null) return;
            open = windows;
            customPage = null;
            windows = List.of();
        }
        page.onDismiss(ref, store);
        page.manager = null;
        for (Window w : open) w.close();
        ClientOutput.print("page " + page.getClass().getSimpleName() + " closed");
    }
}
