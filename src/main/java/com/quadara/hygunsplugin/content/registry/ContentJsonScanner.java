package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.content.registry.ItemAssetScanner;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

/**
 * Reads the JSON files of one content folder the way NpcAmmoRegistry reads NPC roles: the plug-in's
 * own root first, then every runtime mod root (folders, .jar and .zip), each in its plain layout
 * and then its {@code resources/} twin. Later files win when the caller keeps the last put. A file
 * that does not parse, is no JSON object, or makes the visitor throw is logged and skipped.
 */
final class ContentJsonScanner {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    static final String ITEMS = "Server/Item/Items";
    private static final String[] LAYOUTS = {"", "resources/"};

    @FunctionalInterface
    interface Visitor {
        /** @param id the file name without .json; @param source where the file was read from */
        void visit(String id, JsonObject root, String source);
    }

    private ContentJsonScanner() {
    }

    /** @param folder a pack-relative folder such as {@code Server/Item/Items} */
    static void scan(@Nullable Path pluginPath, String folder, Visitor visitor) {
        scanRoot(pluginPath, folder, visitor);
        try {
            ItemAssetScanner.forEachRuntimeModRoot(pluginPath, root -> scanRoot(root, folder, visitor));
        } catch (Exception e) {
            LOGGER.atWarning().log("Runtime mod roots scan of %s failed: %s", folder, e.toString());
        }
    }

    private static void scanRoot(@Nullable Path root, String folder, Visitor visitor) {
        if (root == null) {
            return;
        }
        try {
            if (Files.isDirectory(root)) {
                for (String layout : LAYOUTS) {
                    Path dir = root.resolve(layout + folder);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    List<Path> files;
                    try (Stream<Path> stream = Files.walk(dir)) {
                        files = stream.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json")).sorted().toList();
                    }
                    for (Path file : files) {
                        String source = file.toString();
                        try {
                            visit(Files.readString(file, StandardCharsets.UTF_8), file.getFileName().toString(), source, visitor);
                        } catch (Exception e) {
                            skipped(source, e.toString());
                        }
                    }
                }
                return;
            }
            String name = root.getFileName() != null ? root.getFileName().toString().toLowerCase(Locale.ROOT) : "";
            if (!Files.isRegularFile(root) || !(name.endsWith(".jar") || name.endsWith(".zip"))) {
                return;
            }
            try (ZipFile zip = new ZipFile(root.toFile())) {
                List<? extends ZipEntry> entries = Collections.list(zip.entries());
                for (String layout : LAYOUTS) {
                    String prefix = layout + folder + "/";
                    for (ZipEntry entry : entries) {
                        if (entry.isDirectory() || !entry.getName().startsWith(prefix) || !entry.getName().endsWith(".json")) {
                            continue;
                        }
                        String source = root + "!/" + entry.getName();
                        try (InputStream in = zip.getInputStream(entry)) {
                            visit(new String(in.readAllBytes(), StandardCharsets.UTF_8), entry.getName().substring(entry.getName().lastIndexOf('/') + 1), source, visitor);
                        } catch (Exception e) {
                            skipped(source, e.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.atWarning().log("Scan of %s in %s failed: %s", folder, root, e.toString());
        }
    }

    private static void visit(String json, String fileName, String source, Visitor visitor) {
        JsonElement root = JsonParser.parseString(json);
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException("not a JSON object");
        }
        visitor.visit(fileName.substring(0, fileName.length() - ".json".length()), root.getAsJsonObject(), source);
    }

    static void skipped(String source, Object reason) {
        LOGGER.atWarning().log("Skipped %s: %s", source, reason);
    }
}
