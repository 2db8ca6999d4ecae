/*
 * Builds a map from role id to ammo item by reading each NPC role JSON file in the two role
 * folders of the plugin root and of the runtime mod roots that the item asset scanner reports.
 * Each root may be a directory or a jar or zip archive. loadFromJar fills a working map, then
 * publishes an immutable snapshot that get reads, so lookups keep seeing the old snapshot until a
 * reload finishes. A role counts only if its HyGuns object holds a non-blank AmmoItemId; when two
 * files give the same role id, the later one overwrites the earlier.
 */
package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.content.registry.ItemAssetScanner;
import com.dalvania.core.support.json.JsonValueUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;
import com.quadara.hygunsplugin.content.npc.NpcAmmoConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

/**
 * Scans {@code Server/NPC/Roles} (and its {@code resources/} twin) for an
 * {@code AmmoItemId} field inside each role's {@code HyGuns} object.
 */
public final class NpcAmmoRegistry {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final String ROLES_PREFIX = "Server/NPC/Roles/";
    private static final String RESOURCES_ROLES_PREFIX = "resources/Server/NPC/Roles/";

    /**
     * Working map refilled by each load; only loadFromJar touches it, and readers see its contents
     * only through the CONFIGS copy.
     */
    private static final ConcurrentHashMap<String, NpcAmmoConfig> LIVE_CONFIGS = new ConcurrentHashMap<>();
    /**
     * Published snapshot that get reads; it is volatile so a finished reload becomes visible to
     * other threads in one swap. It stays empty until the first load.
     */
    private static volatile Map<String, NpcAmmoConfig> CONFIGS = Map.of();
    /**
     * Root of the most recent load, reused by refreshChangedResources; it is null before any load
     * or after a load with null.
     */
    @Nullable
    private static volatile Path LAST_PLUGIN_PATH;

    private NpcAmmoRegistry() {
    }

    public static void loadFromJar(@Nullable Path pluginJarPath) {
        LAST_PLUGIN_PATH = pluginJarPath;
        // Cleared first so roles removed since the previous load drop out; the published snapshot
        // is untouched until the copy below.
        LIVE_CONFIGS.clear();

        // A failure on the plugin root is logged, and the runtime roots are still scanned.
        try {
            scanRoot(pluginJarPath, LIVE_CONFIGS);
        } catch (Exception t) {
            LOGGER.atWarning().log("NpcAmmoRegistry load failed: %s", t);
        }

        try {
            ItemAssetScanner.forEachRuntimeModRoot(pluginJarPath, entry -> {
                // Each runtime root gets its own try block, so one broken pack does not stop the
                // others.
                try {
                    scanRoot(entry, LIVE_CONFIGS);
                } catch (Exception e) {
                    LOGGER.atWarning().log("NpcAmmoRegistry runtime pack %s scan failed: %s", entry, e);
                }
            });
        } catch (Exception t) {
            LOGGER.atWarning().log("NpcAmmoRegistry runtime packs scan failed: %s", t);
        }

        // Map.copyOf yields an immutable map, and assigning it in one step means get never sees a
        // half-filled map.
        CONFIGS = Map.copyOf(LIVE_CONFIGS);
        LOGGER.atInfo().log("NpcAmmoRegistry loaded %d role ammo configs", CONFIGS.size());
    }

    public static void refreshChangedResources() {
        // Rescans every root from scratch rather than only the changed files; before any load the
        // root is null, so the plugin-root scan returns at once.
        loadFromJar(LAST_PLUGIN_PATH);
    }

    @Nullable
    public static NpcAmmoConfig get(@Nullable String roleId) {
        return ItemAssetScanner.lookupWithVariants(CONFIGS, roleId);
    }

    // ────────────────────────── Scanning ──────────────────────────

    private static void scanRoot(@Nullable Path root, ConcurrentHashMap<String, NpcAmmoConfig> out) throws Exception {
        if (root == null) {
            return;
        }

        // A directory is searched in both role folders. Any other regular file is treated as an
        // archive only when its lowercased name ends in .jar or .zip, so Mods.ZIP qualifies. Other
        // files and missing paths are ignored.
        if (Files.isDirectory(root)) {
            scanDirectory(root, out);
            return;
        }

        if (!Files.isRegularFile(root)) {
            return;
        }

        String name = root.getFileName() != null ? root.getFileName().toString().toLowerCase(Locale.ROOT) : "";
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            scanZip(root, out);
        }
    }

    private static void scanDirectory(Path root, ConcurrentHashMap<String, NpcAmmoConfig> out) throws Exception {
        scanRolesDirectory(root.resolve("Server").resolve("NPC").resolve("Roles"), out);
        scanRolesDirectory(root.resolve("resources").resolve("Server").resolve("NPC").resolve("Roles"), out);
    }

    private static void scanRolesDirectory(Path rolesDir, ConcurrentHashMap<String, NpcAmmoConfig> out) throws Exception {
        if (!Files.isDirectory(rolesDir)) {
            return;
        }

        // Files.walk also descends into subfolders. An I/O error on one file ends the scan of this
        // root and propagates to the caller's log.
        try (Stream<Path> stream = Files.walk(rolesDir)) {
            for (Path path : (Iterable<Path>) stream
                    .filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".json"))::iterator) {
                // Only the file name becomes the role id, so Roles/Bandits/Gunner.json and
                // Roles/Gunner.json both map to Gunner, and one overwrites the other.
                String roleId = roleId(path);
                String json = Files.readString(path, StandardCharsets.UTF_8);
                putExtracted(out, roleId, json);
            }
        }
    }

    private static void scanZip(Path zipPath, ConcurrentHashMap<String, NpcAmmoConfig> out) throws Exception {
        try (ZipFile zf = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".json")) {
                    continue;
                }

                // Only entries under either role prefix are read; the returned prefix serves only
                // as this filter.
                String prefix = resolveZipPrefix(entry.getName());
                if (prefix == null) {
                    continue;
                }

                try (InputStream in = zf.getInputStream(entry)) {
                    String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    putExtracted(out, roleId(entry.getName()), json);
                }
            }
        }
    }

    private static void putExtracted(ConcurrentHashMap<String, NpcAmmoConfig> out,
                                     String roleId,
                                     String json) {
        NpcAmmoConfig config = extract(roleId, json);
        // A null config, from unparseable JSON, a non-object root or no usable AmmoItemId, adds
        // nothing and never overwrites an existing entry.
        if (config != null && config.hasAnyValue()) {
            out.put(roleId, config);
        }
    }

    // ────────────────────────── Resolution ──────────────────────────

    @Nullable
    private static NpcAmmoConfig extract(String roleId, String json) {
        // Blank content, malformed JSON and non-object roots are all skipped quietly by returning
        // null, so one bad file does not fail the scan.
        if (json == null || json.isBlank()) {
            return null;
        }

        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (JsonParseException ignored) {
            return null;
        }

        if (root == null || !root.isJsonObject()) {
            return null;
        }

        JsonObject hyguns = JsonValueUtils.Read.object(root.getAsJsonObject(), "HyGuns");
        String ammoItemId = JsonValueUtils.Read.stringOrFirst(hyguns, "AmmoItemId");
        if (ammoItemId == null || ammoItemId.isBlank()) {
            return null;
        }

        // Surrounding whitespace is trimmed, so "  Rifle_Ammo " is stored as "Rifle_Ammo".
        return new NpcAmmoConfig(roleId, ammoItemId.trim());
    }

    // ────────────────────────── Path handling ──────────────────────────

    private static String roleId(Path path) {
        String name = path.getFileName() != null ? path.getFileName().toString() : "";
        return stripJson(name);
    }

    private static String roleId(String zipEntryName) {
        int slash = zipEntryName.lastIndexOf('/');
        String name = slash >= 0 ? zipEntryName.substring(slash + 1) : zipEntryName;
        return stripJson(name);
    }

    private static String stripJson(String name) {
        // Removes a single trailing .json, and returns names without it unchanged.
        return name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
    }

    @Nullable
    private static String resolveZipPrefix(String path) {
        if (path.startsWith(ROLES_PREFIX)) {
            return ROLES_PREFIX;
        }
        if (path.startsWith(RESOURCES_ROLES_PREFIX)) {
            return RESOURCES_ROLES_PREFIX;
        }
        return null;
    }
}
