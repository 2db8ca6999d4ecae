// Stand-in for the Hytale server (not the real server): loads asset packs (folders, .jar or .zip) into the asset stores.
package standin;

import com.hypixel.hytale.assetstore.AssetLoadResult;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import org.bson.BsonDocument;
import org.bson.BsonValue;

import javax.annotation.Nullable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Order per pack: items (with state variants) from Server/Item/Items, sound events from Server/Audio/SoundEvents,
 * then every registered loader on its folder under Server/. Within a folder, parents load before children.
 * An asset that fails to decode is reported as a warning and skipped. The keys each pack added or replaced in the item,
 * sound event, interaction and root interaction stores (state variants and inline children too) are kept for unloadAll.
 */
public final class AssetPacks {
    private static final List<Path> ROOTS = new ArrayList<>();
    private static final List<Path> SOURCES = new ArrayList<>();
    private static final Map<String, BiConsumer<String, String>> LOADERS = new LinkedHashMap<>();
    private static final Map<AssetStore<String, ?, ?>, Set<String>> LOADED = new LinkedHashMap<>();

    private AssetPacks() {
    }

    public static synchronized void load(Path pack) {
        Path root = open(pack);
        if (ROOTS.contains(root)) return;
        ROOTS.add(root);
        SOURCES.add(pack.toAbsolutePath().normalize());
        tracked(() -> {
            loadStore(root, "Item/Items", Item.getAssetStore());
            loadStore(root, "Audio/SoundEvents", SoundEvent.getAssetStore());
            LOADERS.forEach((folder, loader) -> runLoader(root, folder, loader));
        });
    }

    /** Forgets the loaded packs and removes their assets from the stores (a stopped server). */
    public static synchronized void unloadAll() {
        LOADED.forEach((store, keys) -> store.removeAssets(keys));
        LOADED.clear();
        ROOTS.clear();
        SOURCES.clear();
    }

    /** Unloads the packs and loads each again from its source, in the same order. */
    public static synchronized void reloadAll() {
        List<Path> sources = List.copyOf(SOURCES);
        unloadAll();
        sources.forEach(AssetPacks::load);
    }

    /** Runs the load and records the keys it added or replaced in the pack asset stores. */
    private static void tracked(Runnable load) {
        List<AssetStore<String, ?, ?>> stores = List.of(Item.getAssetStore(), SoundEvent.getAssetStore(),
                Interaction.getAssetStore(), RootInteraction.getAssetStore());
        List<Map<String, ?>> before = stores.stream().<Map<String, ?>>map(s -> s.getAssetMap().getAssetMap()).toList();
        load.run();
        for (int i = 0; i < stores.size(); i++) {
            Map<String, ?> was = before.get(i);
            Set<String> keys = LOADED.computeIfAbsent(stores.get(i), s -> new LinkedHashSet<>());
            stores.get(i).getAssetMap().getAssetMap().forEach((key, asset) -> { if (was.get(key) != asset) keys.add(key); });
        }
    }

    /** Loads the folder from every pack already loaded, and from each pack loaded later. */
    public static synchronized void registerLoader(String folderUnderServer, BiConsumer<String, String> loader) {
        LOADERS.put(folderUnderServer, loader);
        if (!ROOTS.isEmpty()) tracked(() -> { for (Path root : ROOTS) runLoader(root, folderUnderServer, loader); });
    }

    /** The pack paths as given to load (folders, .jar or .zip files), in load order. */
    public static synchronized List<Path> sources() {
        return List.copyOf(SOURCES);
    }

    /** The file under Common/ in the most recently loaded pack that has it, or null. */
    @Nullable
    public static synchronized Path findCommon(String relativePath) {
        for (int i = ROOTS.size() - 1; i >= 0; i--) {
            Path file = ROOTS.get(i).resolve("Common").resolve(relativePath);
            if (Files.isRegularFile(file)) return file;
        }
        return null;
    }

    /** Server/Languages/en-US/*.lang of every pack, in load order. */
    public static synchronized List<Path> languageFiles() {
        List<Path> files = new ArrayList<>();
        for (Path root : ROOTS) files.addAll(list(root.resolve("Server/Languages/en-US"), ".lang"));
        return files;
    }

    private static Path open(Path pack) {
        String name = pack.getFileName() != null ? pack.getFileName().toString().toLowerCase(Locale.ROOT) : "";
        if (Files.isDirectory(pack) || !(name.endsWith(".jar") || name.endsWith(".zip"))) return pack.toAbsolutePath().normalize();
        try {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(pack, (ClassLoader) null);
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(java.net.URI.create("jar:" + pack.toUri()));
            }
            return fs.getPath("/");
        } catch (IOException e) {
            throw new UncheckedIOException("cannot open pack " + pack, e);
        }
    }

    private static List<Path> list(Path dir, String suffix) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(suffix)).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String idOf(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".json".length());
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void warn(Path root, String folder, String id, String reason) {
        System.err.println("WARNING: skipped asset " + id + " (" + root + " Server/" + folder + "): " + reason);
    }

    private static <T> void loadStore(Path root, String folder, AssetStore<String, T, ?> store) {
        List<RawAsset<String>> raws = new ArrayList<>();
        for (Path file : list(root.resolve("Server").resolve(folder), ".json")) {
            raws.add(new RawAsset<>(file, idOf(file), null, 0, read(file).toCharArray(), null, ContainedAssetCodec.Mode.NONE));
        }
        AssetLoadResult<String, T> result = store.loadBuffersWithKeys(root.toString(), raws, null, false);
        result.getFailures().forEach((id, reason) -> warn(root, folder, id, reason));
    }

    /** Calls the loader for each file, parents (by "Parent") before their children. */
    private static void runLoader(Path root, String folder, BiConsumer<String, String> loader) {
        Map<String, String> pending = new LinkedHashMap<>();
        for (Path file : list(root.resolve("Server").resolve(folder), ".json")) pending.put(idOf(file), read(file));
        while (!pending.isEmpty()) {
            int before = pending.size();
            for (Iterator<Map.Entry<String, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                String parent = parentOf(entry.getValue());
                if (parent != null && pending.containsKey(parent) && !parent.equals(entry.getKey())) continue;
                it.remove();
                try {
                    loader.accept(entry.getKey(), entry.getValue());
                } catch (RuntimeException e) {
                    warn(root, folder, entry.getKey(), String.valueOf(e.getMessage()));
                }
            }
            if (pending.size() == before) {
                pending.keySet().forEach(id -> warn(root, folder, id, "cyclic Parent"));
                return;
            }
        }
    }

    @Nullable
    private static String parentOf(String json) {
        try {
            BsonValue parent = BsonDocument.parse(json).get("Parent");
            return parent != null && parent.isString() ? parent.asString().getValue() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
