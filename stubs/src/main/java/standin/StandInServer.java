// Stand-in for the Hytale server (not the real server): the host. Loads plug-ins and packs, runs one world with one
// player on its own thread, and reads console lines.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InventorySetActiveSlotEvent;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Callable;

/**
 * Drives plug-ins from the command line or from tests. main treats each argument as a plug-in
 * folder or archive unless it follows --pack. start calls setup on every plug-in before any pack
 * loads, then calls start only afterwards, on the world thread. command, tick, reloadAssets and
 * stop hand their work to that thread through onWorld, which blocks the caller until the work is
 * done. Unlike a real server, no player ever connects over the network: one player is built inside
 * the process, and console lines such as give, slot and use act on it directly.
 */
public final class StandInServer {
    private static final List<Class<?>> ASSET_CLASSES = List.of(Item.class, SoundEvent.class, Interaction.class, RootInteraction.class);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<ISystem<EntityStore>> serverSystems;
    private final World world = new World("default");
    private PlayerRef playerRef;
    private Player player;
    private Ref<EntityStore> lastNpc;
    private boolean stopped;

    private StandInServer() {
        EntityModule.get();
        InteractionModule.get();
        serverSystems = new ArrayList<>(EntityStore.REGISTRY.getSystems());
    }

    public static void main(String[] args) throws Exception {
        List<Path> plugins = new ArrayList<>();
        List<Path> packs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--pack") && i + 1 < args.length) packs.add(Path.of(args[++i]));
            else plugins.add(Path.of(args[i]));
        }
        StandInServer server = start(plugins, packs);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !server.stopped; ) {
            if (!line.isBlank()) server.command(line);
        }
        server.stop();
    }

    /** Loads the plug-ins (setup), their packs and the extra packs, starts the plug-ins, adds the player, ticks. */
    public static StandInServer start(List<Path> pluginPaths, List<Path> packs) throws Exception {
        StandInServer server = new StandInServer();
        for (Path path : pluginPaths) server.plugins.add(server.loadPlugin(path));
        for (JavaPlugin plugin : server.plugins) server.call(plugin, "setup");
        for (Path path : pluginPaths) AssetPacks.load(path);
        for (Path pack : packs) AssetPacks.load(pack);
        I18nModule.get().reload();
        server.onWorld(() -> {
            server.fireAssetsLoaded(true);
            for (JavaPlugin plugin : server.plugins) server.call(plugin, "start");
            server.addPlayer();
            return null;
        });
        server.world.startTicking();
        return server;
    }

    private JavaPlugin loadPlugin(Path path) throws Exception {
        Path root = path.toAbsolutePath().normalize();
        JsonObject manifest;
        if (Files.isDirectory(root)) {
            manifest = JsonParser.parseString(Files.readString(root.resolve("manifest.json"))).getAsJsonObject();
        } else {
            try (FileSystem fs = FileSystems.newFileSystem(root, (ClassLoader) null)) {
                manifest = JsonParser.parseString(Files.readString(fs.getPath("manifest.json"))).getAsJsonObject();
            }
        }
        String main = manifest.get("Main").getAsString();
        String name = manifest.has("Name") ? manifest.get("Name").getAsString() : main.substring(main.lastIndexOf('.') + 1);
        ClassLoader loader = new URLClassLoader(new URL[]{root.toUri().toURL()}, StandInServer.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getConstructor(JavaPluginInit.class)
            .newInstance(new JavaPluginInit(root, name));
        say("loaded plug-in " + name + " (" + main + ") from " + root);
        return plugin;
    }

    private void call(JavaPlugin plugin, String method) {
        try {
            Method m = JavaPlugin.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(plugin);
            say(plugin.getName() + " " + method + " done");
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            say(plugin.getName() + " " + method + " failed: " + cause);
            cause.printStackTrace(System.out);
        }
    }

    private void fire(Object event) {
        for (JavaPlugin plugin : plugins) plugin.getEventRegistry().dispatch(event);
    }

    private void fireAssetsLoaded(boolean initial) {
        for (Class<?> type : ASSET_CLASSES) fire(new LoadedAssetsEvent(type, initial));
    }

    private void addPlayer() {
        playerRef = new PlayerRef(UUID.randomUUID(), "Player");
        InventoryComponent.Hotbar hotbar = new InventoryComponent.Hotbar();
        InventoryComponent.Storage storage = new InventoryComponent.Storage();
        InventoryComponent.Backpack backpack = new InventoryComponent.Backpack();
        InventoryComponent.Utility utility = new InventoryComponent.Utility();
        InventoryComponent.Tool tool = new InventoryComponent.Tool();
        player = new Player(playerRef, new Inventory(hotbar, storage, backpack, utility, tool));
        player.setWorld(world);
        Holder<EntityStore> holder = livingEntity(hotbar, storage, backpack, utility, tool);
        holder.putComponent(Player.getComponentType(), player);
        holder.putComponent(PlayerRef.getComponentType(), playerRef);
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(playerRef.getUuid()));
        Ref<EntityStore> ref = store().addEntity(holder);
        playerRef.setReference(ref);
        Universe.get().getPlayers().add(playerRef);
        say("player " + playerRef.getUsername() + " joined world " + world.getName());
        fire(new PlayerReadyEvent(ref, player));
    }

    private static Holder<EntityStore> livingEntity(InventoryComponent.Hotbar hotbar, InventoryComponent.Storage storage,
                                                    InventoryComponent.Backpack backpack, InventoryComponent.Utility utility,
                                                    InventoryComponent.Tool tool) {
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.putComponent(EntityModule.get().getTransformComponentType(), new TransformComponent(new Vector3d()));
        holder.putComponent(InventoryComponent.Hotbar.getComponentType(), hotbar);
        holder.putComponent(InventoryComponent.Storage.getComponentType(), storage);
        holder.putComponent(InventoryComponent.Backpack.getComponentType(), backpack);
        holder.putComponent(InventoryComponent.Utility.getComponentType(), utility);
        holder.putComponent(InventoryComponent.Tool.getComponentType(), tool);
        holder.putComponent(InteractionModule.get().getInteractionManagerComponent(), new InteractionManager());
        return holder;
    }

    /** Runs one console line (on the world thread, except wait and quit) and returns the lines printed meanwhile. */
    public List<String> command(String line) {
        int before = ClientOutput.lines().size();
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0]) {
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "quit" -> stop();
                default -> onWorld(() -> {
                    run(line.strip(), w);
                    return null;
                });
            }
        } catch (Exception e) {
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            say("error: " + cause);
            cause.printStackTrace(System.out);
        }
        List<String> lines = ClientOutput.lines();
        return lines.subList(Math.min(before, lines.size()), lines.size());
    }

    private void run(String line, String[] w) {
        Store<EntityStore> store = store();
        Ref<EntityStore> ref = playerRef.getReference();
        switch (line.startsWith("/") ? "/" : w[0]) {
            case "/" -> CommandManager.get().execute(playerRef, line);
            case "give" -> {
                if (Item.getAssetMap().getAsset(w[1]) == null) {
                    say("unknown item " + w[1]);
                    return;
                }
                int count = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                boolean ok = player.getInventory().getCombinedHotbarFirst()
                    .addItemStack(new ItemStack(w[1]).withQuantity(count), true, false, true).succeeded();
                say(ok ? "gave " + count + " x " + w[1] : "no room for " + count + " x " + w[1]);
            }
            case "slot" -> {
                byte previous = player.getInventory().getActiveHotbarSlot();
                player.getInventory().setActiveHotbarSlot(Byte.parseByte(w[1]));
                say("active slot " + previous + " -> " + w[1]);
                store.invoke(ref, new InventorySetActiveSlotEvent(previous, Byte.parseByte(w[1])));
            }
            case "use" -> use(ref, w[1]);
            case "cast" -> {
                if (w.length > 1 && Item.getAssetMap().getAsset(w[1]) == null) {
                    say("unknown item " + w[1]);
                    return;
                }
                store.getComponent(ref, InteractionModule.get().getInteractionManagerComponent())
                    .setCastItem(w.length > 1 ? new ItemStack(w[1]) : null);
                say(w.length > 1 ? "cast item " + w[1] : "cast item cleared");
            }
            case "npc" -> spawnNpc(w[1], w[2]);
            case "npcuse" -> {
                if (lastNpc == null || !lastNpc.isValid()) say("no NPC");
                else use(lastNpc, w[1]);
            }
            case "page" -> {
                String json = line.substring(4).strip();
                if (!player.getPageManager().handleEvent(json)) say("no page open");
            }
            case "close" -> {
                if (player.getPageManager().getCustomPage() == null) say("no page open");
                else player.getPageManager().closeCustomPage();
            }
            case "inv" -> printInventory();
            default -> say("unknown console command " + w[0]
                + " (try /<command>, give, slot, use, cast, page, close, npc, npcuse, wait, inv, quit)");
        }
    }

    private void use(Ref<EntityStore> ref, String typeName) {
        InteractionType type = null;
        for (InteractionType t : InteractionType.values()) if (t.name().equalsIgnoreCase(typeName)) type = t;
        if (type == null) {
            say("unknown interaction type " + typeName);
            return;
        }
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store());
        InteractionManager manager = buffer.getComponent(ref, InteractionModule.get().getInteractionManagerComponent());
        say("use " + type + (manager != null && manager.startChain(ref, buffer, type) != null ? " started" : " not started"));
    }

    private void spawnNpc(String role, String itemId) {
        InventoryComponent.Hotbar hotbar = new InventoryComponent.Hotbar();
        hotbar.getContainer().setItemStackForSlot((short) 0, new ItemStack(itemId));
        Holder<EntityStore> holder = livingEntity(hotbar, new InventoryComponent.Storage(), new InventoryComponent.Backpack(),
            new InventoryComponent.Utility(), new InventoryComponent.Tool());
        holder.putComponent(NPCEntity.getComponentType(), new NPCEntity(role));
        lastNpc = store().addEntity(holder);
        say("spawned NPC " + role + " holding " + itemId);
    }

    private void printInventory() {
        Inventory inv = player.getInventory();
        say("active hotbar slot " + inv.getActiveHotbarSlot());
        String[] names = {"hotbar", "storage", "backpack", "utility", "tools"};
        ItemContainer[] sections = {inv.getHotbar(), inv.getStorage(), inv.getBackpack(), inv.getUtility(), inv.getTools()};
        for (int i = 0; i < sections.length; i++) {
            for (short slot = 0; slot < sections[i].getCapacity(); slot++) {
                ItemStack s = sections[i].getItemStack(slot);
                if (ItemStack.isEmpty(s)) continue;
                say(names[i] + "[" + slot + "] " + s.getItemId() + " x" + s.getQuantity()
                    + (s.getMaxDurability() > 0 ? " durability " + s.getDurability() + "/" + s.getMaxDurability() : "")
                    + (s.getMetadata() != null ? " metadata " + s.getMetadata().toJson() : ""));
            }
        }
    }

    /** Runs n world ticks (50 ms each) on the world thread and waits for them. */
    public void tick(int n) throws Exception {
        onWorld(() -> {
            for (int i = 0; i < n; i++) world.tick(0.05f);
            return null;
        });
    }

    /** Re-reads the loaded packs (assets, then translations) and tells the plug-ins that assets were reloaded. */
    public void reloadAssets() throws Exception {
        onWorld(() -> {
            AssetPacks.reloadAll();
            I18nModule.get().reload();
            fireAssetsLoaded(false);
            return null;
        });
    }

    /** Takes the player out of the world, shuts the plug-ins down and stops the world thread. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        world.stopTicking();
        try {
            onWorld(() -> {
                if (player.getPageManager().getCustomPage() != null) player.getPageManager().closeCustomPage();
                Holder<EntityStore> holder = store().removeEntity(playerRef.getReference());
                playerRef.disconnect();
                player.markRemoved();
                Universe.get().getPlayers().remove(playerRef);
                fire(new DrainPlayerFromWorldEvent(holder, world));
                say("player " + playerRef.getUsername() + " left");
                for (JavaPlugin plugin : plugins) call(plugin, "shutdown");
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        for (JavaPlugin plugin : plugins) {
            plugin.getEventRegistry().clear();
            plugin.getCommandRegistry().clear();
        }
        EntityStore.REGISTRY.getSystems().retainAll(serverSystems);
        world.shutdown();
        AssetPacks.unloadAll();
        say("stopped");
    }

    public Player player() { return player; }

    public PlayerRef playerRef() { return playerRef; }

    public World world() { return world; }

    public Ref<EntityStore> lastNpc() { return lastNpc; }

    private Store<EntityStore> store() { return world.getEntityStore().getStore(); }

    private <T> T onWorld(Callable<T> task) throws Exception {
        if (world.isInThread()) return task.call();
        CompletableFuture<T> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                done.complete(task.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.get();
    }

    private static void say(String text) { ClientOutput.print("[server] " + text); }
}
