package com.dalvania.core.content.registry;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for code that reads content straight from asset packs or looks up item-keyed maps.
 */
public final class ItemAssetScanner {
    private ItemAssetScanner() {
    }

    /**
     * Runs action for the root (folder, .jar or .zip) of every asset pack the server has loaded,
     * once each, except the plug-in's own root.
     */
    public static void forEachRuntimeModRoot(@Nullable Path pluginJarPath, @Nonnull Consumer<Path> action) {
        AssetModule module = AssetModule.get();
        if (module == null) {
            return;
        }
        Path own = pluginJarPath != null ? pluginJarPath.toAbsolutePath().normalize() : null;
        Set<Path> seen = new LinkedHashSet<>();
        for (AssetPack pack : module.getAssetPacks()) {
            Path root = pack != null ? pack.getRoot() : null;
            if (root == null) {
                continue;
            }
            Path normalized = root.toAbsolutePath().normalize();
            if (!normalized.equals(own) && seen.add(normalized)) {
                action.accept(root);
            }
        }
    }

    /**
     * The value for id; else, for a state variant id, the value of its original item; else the value
     * of the first (by key order) state variant of id present in the map.
     */
    @Nullable
    public static <V> V lookupWithVariants(@Nullable Map<String, ? extends V> map, @Nullable String id) {
        String key = ItemStateIdResolver.normalizeItemId(id);
        if (map == null || key == null) {
            return null;
        }
        V exact = map.get(key);
        if (exact != null) {
            return exact;
        }
        String original = ItemStateIdResolver.originalItemId(key);
        if (original != null && !original.equals(key)) {
            V base = map.get(original);
            if (base != null) {
                return base;
            }
        }
        String variantPrefix = ItemStateIdResolver.VARIANT_PREFIX + key + ItemStateIdResolver.STATE_MARKER;
        String best = null;
        for (String candidate : map.keySet()) {
            if (candidate != null && candidate.startsWith(variantPrefix) && (best == null || candidate.compareTo(best) < 0)) {
                best = candidate;
            }
        }
        return best != null ? map.get(best) : null;
    }
}
