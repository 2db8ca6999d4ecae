// Example: a RadialMenu (11 items on 8 segments, so 2 pages) on a custom page, on the stand-in server.
//
// Run from the repository root after `mvn -o -q compile` (or with the plug-in jar instead of target/classes):
//   java -cp target/classes:stubs/target/hytale-standin-1.0.0.jar:$(cat stubs/target/classpath.txt) \
//        examples/RadialMenuExample.java [plug-in folder or jar, default target/classes]
// Then type client events for the page, one a line, and `quit`:
//   page {"Action":"hover","Index":"2"}      highlight + pointer on segment 2
//   page {"Action":"exit","Index":"2"}       highlight off
//   page {"Action":"next","Index":"-1"}      page 2/2 (items 8-10)
//   page {"Action":"previous","Index":"-1"}  page 1/2
//   page {"Action":"click","Index":"1"}      runs item 1's callback
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.ui.radial.RadialMenu;
import com.quadara.hygunsplugin.ui.radial.RadialMenuClick;
import com.quadara.hygunsplugin.ui.radial.RadialMenuEvent;
import com.quadara.hygunsplugin.ui.radial.RadialMenuIcon;
import com.quadara.hygunsplugin.ui.radial.RadialMenuItem;
import standin.StandInServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class RadialMenuExample {
    public static void main(String[] args) throws Exception {
        Path plugin = Path.of(args.length > 0 ? args[0] : "target/classes");
        StandInServer server = StandInServer.start(List.of(plugin), List.of());

        // Open the page on the world thread, as game code would.
        CompletableFuture<Boolean> opened = new CompletableFuture<>();
        server.world().execute(() -> {
            Ref<EntityStore> ref = server.playerRef().getReference();
            Store<EntityStore> store = server.world().getEntityStore().getStore();
            opened.complete(server.player().getPageManager().openCustomPage(ref, store, new RadialPage(server.playerRef())));
        });
        System.out.println("[example] radial page opened: " + opened.get());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            if (!line.isBlank()) server.command(line);
        }
        server.stop();
    }

    /** A custom page that holds one radial menu and passes its events to it. */
    static final class RadialPage extends InteractiveCustomUIPage<RadialMenuEvent> {
        private final RadialMenu<Integer> menu;

        RadialPage(PlayerRef playerRef) {
            super(playerRef, CustomPageLifetime.CanDismiss, RadialMenuEvent.CODEC);
            menu = RadialMenu.generated(playerRef, 8);
            List<RadialMenuItem<Integer>> items = new ArrayList<>();
            for (int i = 0; i < 11; i++) {
                items.add(RadialMenuItem.of("choice" + i, i * 10, RadialMenuIcon.item("Example_Item_" + i), this::clicked));
            }
            menu.setItems(items);
            // Later changes (hover, page, selection) reach the client as partial updates of this page.
            menu.setUpdateSink(commands -> sendUpdate(commands, null, false));
        }

        private void clicked(RadialMenuClick<Integer> click) {
            System.out.println("[example] clicked id=" + click.id() + " value=" + click.value() + " segment=" + click.segment());
            menu.setSelectedId(click.id()); // the active highlight now marks it
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store) {
            menu.build(commands, events);
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, RadialMenuEvent event) {
            menu.handleDataEvent(ref, store, event);
        }
    }
}
