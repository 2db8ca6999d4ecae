/*
 * Builds one RootInteraction per configured item that wraps only that item's reload interaction,
 * and keeps those generated roots in step with the settings map. refresh takes each settings key
 * and expands it to the matching item and its state variants. It looks for a reload interaction
 * under the item's Ability3 root, then its Ability4 root, makes sure that interaction is loaded,
 * and builds a root around it. loadGeneratedRoots then either reports no change, or removes stale
 * roots, loads the new ones and replaces the three static caches. getReloadRoot reads those caches
 * and builds a missing root on demand, so the caches are shared by both paths.
 */
package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.content.asset.GeneratedAssetRefreshResult;
import com.dalvania.core.content.asset.events.GeneratedAssetsCleanedEvent;
import com.dalvania.core.content.registry.GeneratedAssetPatchSupport;
import com.dalvania.core.content.registry.ItemAssetScanner;
import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.quadara.hygunsplugin.interactions.weapon.ReloadInteraction;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds reload-only RootInteraction assets for the configured items.
 *
 * <p>Each generated root wraps the item's {@link ReloadInteraction}, found by
 * searching the item's Ability3/Ability4 interaction trees.</p>
 */
public final class ProgrammaticReloadRootRegistry {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String PACK_KEY = "HyGuns_ProgrammaticReloadGenerated";
    private static final String SOURCE_ID = "HyGuns:ProgrammaticReloadRoots";
    private static final String ROOT_PREFIX = "HyGuns_ProgrammaticReload/";
    /**
     * Reflective handle on RootInteraction's private interactionIds array, resolved once when the
     * class loads; if the field is absent, class initialization fails.
     */
    private static final Field ROOT_INTERACTION_IDS = field(RootInteraction.class, "interactionIds");

    /**
     * Maps a normalized item id to its generated root id; refresh replaces it, and the lazy path
     * in ensureReloadRoot adds to it.
     */
    private static final ConcurrentHashMap<String, String> ROOT_BY_ITEM_ID = new ConcurrentHashMap<>();
    /**
     * Maps a normalized item id to the id of the reload interaction its root wraps;
     * loadGeneratedRoots compares it to decide whether anything changed.
     */
    private static final ConcurrentHashMap<String, String> RELOAD_INTERACTION_BY_ITEM_ID = new ConcurrentHashMap<>();
    /**
     * Root ids this class has put into the RootInteraction store; ids left out of the next refresh
     * are removed from the store.
     */
    private static final Set<String> GENERATED_ROOT_IDS = ConcurrentHashMap.newKeySet();

    private ProgrammaticReloadRootRegistry() {
    }

    /**
     * Only the keys of settingsByItemId are read. An item whose reload interaction can't be found
     * or loaded gets no root, so it drops out of the caches and its earlier root is treated as
     * stale.
     */
    public static GeneratedAssetRefreshResult refresh(@Nonnull Map<String, ?> settingsByItemId) {
        ArrayList<RootInteraction> generatedRoots = new ArrayList<>();
        HashMap<String, String> refreshedRoots = new HashMap<>();
        HashMap<String, String> refreshedReloadInteractions = new HashMap<>();

        for (String settingsItemId : settingsByItemId.keySet()) {
            for (Map.Entry<String, Item> target : targetItems(settingsItemId).entrySet()) {
                // The root id comes from the item id alone, e.g. "Weapon_Rifle" becomes
                // "HyGuns_ProgrammaticReload/weapon_rifle", so the same item always maps to the
                // same root id across refreshes.
                String rootId = createReloadRootId(target.getKey());
                Interaction templateInteraction = findReloadInteraction(target.getValue());
                String reloadInteractionId = ensureReloadInteractionId(templateInteraction);
                if (reloadInteractionId == null) {
                    continue;
                }
                RootInteraction root = new RootInteraction(rootId, new String[]{reloadInteractionId});
                root.build();
                generatedRoots.add(root);
                refreshedRoots.put(target.getKey(), rootId);
                refreshedReloadInteractions.put(target.getKey(), reloadInteractionId);
            }
        }

        // Nothing in the RootInteraction store has changed before this call; roots are only built
        // in memory up to this point.
        return loadGeneratedRoots(generatedRoots, refreshedRoots, refreshedReloadInteractions);
    }

    @Nullable
    public static RootInteraction getReloadRoot(@Nullable Item item) {
        if (item == null) {
            return null;
        }
        String itemId = ItemStateIdResolver.normalizeItemId(item.getId());
        if (itemId == null) {
            return null;
        }
        String rootId = ROOT_BY_ITEM_ID.get(itemId);
        // A cached id whose asset is no longer in the store is treated like a cache miss and
        // rebuilt below.
        RootInteraction root = rootId != null ? RootInteraction.getAssetMap().getAsset(rootId) : null;
        return root != null ? root : ensureReloadRoot(item, itemId);
    }

    @Nullable
    private static RootInteraction ensureReloadRoot(@Nonnull Item item, @Nonnull String itemId) {
        Interaction templateInteraction = findReloadInteraction(item);
        String reloadInteractionId = ensureReloadInteractionId(templateInteraction);
        if (reloadInteractionId == null) {
            return null;
        }
        String rootId = createReloadRootId(itemId);
        // The caches are written only after the store accepts the root; if loading throws, the
        // failure is logged, null is returned and the caches are left untouched.
        try {
            RootInteraction existingRoot = RootInteraction.getAssetMap().getAsset(rootId);
            if (existingRoot != null) {
                ROOT_BY_ITEM_ID.put(itemId, rootId);
                RELOAD_INTERACTION_BY_ITEM_ID.put(itemId, reloadInteractionId);
                GENERATED_ROOT_IDS.add(rootId);
                return existingRoot;
            }
            RootInteraction root = new RootInteraction(rootId, new String[]{reloadInteractionId});
            root.build();
            RootInteraction.getAssetStore().loadAssets(PACK_KEY, List.of(root));
            ROOT_BY_ITEM_ID.put(itemId, rootId);
            RELOAD_INTERACTION_BY_ITEM_ID.put(itemId, reloadInteractionId);
            GENERATED_ROOT_IDS.add(rootId);
            return root;
        } catch (Exception exception) {
            LOGGER.atWarning().log("Programmatic reload root lazy refresh failed for %s: %s", itemId, exception);
            return null;
        }
    }

    private static GeneratedAssetRefreshResult loadGeneratedRoots(ArrayList<RootInteraction> generatedRoots,
                                                                  Map<String, String> refreshedRoots,
                                                                  Map<String, String> refreshedReloadInteractions) {
        try {
            Set<String> refreshedRootIds = new HashSet<>(refreshedRoots.values());
            // Returns early only when all three caches match the freshly computed maps entry for
            // entry, and every root is still present in the store. This skips reloading assets
            // when the settings have not changed.
            if (RELOAD_INTERACTION_BY_ITEM_ID.equals(refreshedReloadInteractions)
                    && ROOT_BY_ITEM_ID.equals(refreshedRoots)
                    && GENERATED_ROOT_IDS.equals(refreshedRootIds)
                    && generatedRootsExist(refreshedRootIds)) {
                return GeneratedAssetRefreshResult.unchanged(SOURCE_ID);
            }

            // The cleanup must be computed before replaceTrackedIds overwrites GENERATED_ROOT_IDS.
            // For example, tracked {a,b} and refreshed {b,c} give removed {a} and active {b,c}.
            GeneratedAssetsCleanedEvent.Cleanup rootCleanup = cleanup("RootInteraction", GENERATED_ROOT_IDS, refreshedRootIds);
            GeneratedAssetPatchSupport.removeStaleGeneratedAssets(GENERATED_ROOT_IDS, refreshedRootIds, RootInteraction.getAssetStore());
            if (!generatedRoots.isEmpty()) {
                RootInteraction.getAssetStore().loadAssets(PACK_KEY, generatedRoots);
            }

            // The caches are replaced only after the store calls succeed; if removal or loading
            // throws, the catch below leaves their old contents in place.
            ROOT_BY_ITEM_ID.clear();
            ROOT_BY_ITEM_ID.putAll(refreshedRoots);
            RELOAD_INTERACTION_BY_ITEM_ID.clear();
            RELOAD_INTERACTION_BY_ITEM_ID.putAll(refreshedReloadInteractions);
            GeneratedAssetPatchSupport.replaceTrackedIds(GENERATED_ROOT_IDS, refreshedRootIds);
            return new GeneratedAssetRefreshResult(
                    SOURCE_ID,
                    true,
                    List.of(rootCleanup),
                    GeneratedAssetsCleanedEvent.Reason.ASSET_RELOAD);
        } catch (Exception exception) {
            LOGGER.atWarning().log("Programmatic reload root refresh failed: %s", exception);
            return GeneratedAssetRefreshResult.unchanged(SOURCE_ID);
        }
    }

    private static GeneratedAssetsCleanedEvent.Cleanup cleanup(String assetType,
                                                               Set<String> previousIds,
                                                               Set<String> activeIds) {
        // Copying into a LinkedHashSet keeps the removed ids in the order of the previously
        // tracked set.
        LinkedHashSet<String> removedIds = new LinkedHashSet<>(previousIds);
        removedIds.removeAll(activeIds);
        return new GeneratedAssetsCleanedEvent.Cleanup(assetType, removedIds, activeIds);
    }

    /**
     * Returns true for an empty set, so an empty refresh that matches empty caches counts as
     * unchanged.
     */
    private static boolean generatedRootsExist(Set<String> rootIds) {
        for (String rootId : rootIds) {
            if (RootInteraction.getAssetMap().getAsset(rootId) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the directly looked-up item first, then every item in the asset map whose normalized
     * id resolves to the same original id. A scan hit with the same key as the direct item
     * replaces its value but keeps its first position. An unresolvable settings id yields an empty
     * map.
     */
    private static Map<String, Item> targetItems(String settingsItemId) {
        String originalSettingsId = ItemStateIdResolver.originalItemId(settingsItemId);
        if (originalSettingsId == null) {
            return Map.of();
        }

        LinkedHashMap<String, Item> targets = new LinkedHashMap<>();
        Item directItem = ItemAssetScanner.lookupWithVariants(Item.getAssetMap().getAssetMap(), originalSettingsId);
        if (directItem != null) {
            targets.put(itemId(directItem, originalSettingsId), directItem);
        }

        // A full pass over all item assets is made for each settings key.
        for (Map.Entry<String, Item> entry : Item.getAssetMap().getAssetMap().entrySet()) {
            String candidateId = ItemStateIdResolver.normalizeItemId(entry.getKey());
            if (candidateId != null && sameOriginalItem(originalSettingsId, candidateId)) {
                targets.put(candidateId, entry.getValue());
            }
        }
        return targets;
    }

    private static boolean sameOriginalItem(String expectedOriginalId, String candidateId) {
        String candidateOriginalId = ItemStateIdResolver.originalItemId(candidateId);
        return candidateOriginalId != null && candidateOriginalId.equals(expectedOriginalId);
    }

    /**
     * Falls back to the settings-derived id when the item's own id does not normalize.
     */
    private static String itemId(Item item, String fallback) {
        String id = ItemStateIdResolver.normalizeItemId(item.getId());
        return id != null ? id : fallback;
    }

    private static String createReloadRootId(String itemId) {
        return ROOT_PREFIX + sanitize(itemId);
    }

    @Nullable
    private static Interaction findReloadInteraction(@Nullable Item item) {
        if (item == null || item.getInteractions() == null) {
            return null;
        }

        // Ability3 is searched before Ability4, and the first reload interaction found wins.
        for (InteractionType reloadInteractionType : List.of(InteractionType.Ability3, InteractionType.Ability4)) {
            String abilityRootId = item.getInteractions().get(reloadInteractionType);
            if (abilityRootId == null || abilityRootId.isBlank()) {
                continue;
            }

            Interaction reload = findReloadInteraction(
                    RootInteraction.getAssetMap().getAsset(abilityRootId),
                    Collections.newSetFromMap(new IdentityHashMap<>()));
            if (reload != null) {
                return reload;
            }
        }
        return null;
    }

    @Nullable
    private static String ensureReloadInteractionId(@Nullable Interaction reloadInteraction) {
        if (reloadInteraction == null || reloadInteraction.getId() == null || reloadInteraction.getId().isBlank()) {
            return null;
        }
        String reloadInteractionId = reloadInteraction.getId();
        Interaction loadedInteraction = Interaction.getAssetMap().getAssetMap().get(reloadInteractionId);
        // If the asset map already holds a ReloadInteraction under this id, it is used as is
        // without touching the store.
        if (loadedInteraction instanceof ReloadInteraction) {
            return reloadInteractionId;
        }
        try {
            // Inline ("*"-prefixed) interactions must be removed before they can be reloaded
            if (loadedInteraction != null && reloadInteractionId.startsWith("*")) {
                Interaction.getAssetStore().removeAssets(List.of(reloadInteractionId));
            }
            // Otherwise the found instance is loaded into the store under this class's pack key,
            // so the id the root references resolves to it.
            Interaction.getAssetStore().loadAssets(PACK_KEY, List.of(reloadInteraction));
            return reloadInteractionId;
        } catch (Exception exception) {
            LOGGER.atWarning().log("Programmatic reload interaction refresh failed for %s: %s", reloadInteractionId, exception);
            return null;
        }
    }

    @Nullable
    private static Interaction findReloadInteraction(@Nullable RootInteraction root, Set<Object> visited) {
        if (root == null || !visited.add(root)) {
            return null;
        }

        for (String interactionId : interactionIds(root)) {
            Interaction interaction = Interaction.getAssetMap().getAsset(interactionId);
            Interaction reload = findReloadInteraction(interaction, visited);
            if (reload != null) {
                return reload;
            }

            RootInteraction childRoot = RootInteraction.getAssetMap().getAsset(interactionId);
            reload = findReloadInteraction(childRoot, visited);
            if (reload != null) {
                return reload;
            }
        }

        return null;
    }

    @Nullable
    private static Interaction findReloadInteraction(@Nullable Interaction interaction, Set<Object> visited) {
        if (interaction == null || !visited.add(interaction)) {
            return null;
        }

        // A match is made either by type or by an id equal to ReloadInteraction.KEY; the second
        // case can return an interaction that is not a ReloadInteraction instance.
        if (interaction instanceof ReloadInteraction || ReloadInteraction.KEY.equals(interaction.getId())) {
            return interaction;
        }

        // Walk every instance field reflectively to find nested interactions
        for (Class<?> type = interaction.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Interaction reload = findReloadInteractionFromValue(readField(field, interaction), visited);
                if (reload != null) {
                    return reload;
                }
            }
        }

        return null;
    }

    @Nullable
    private static Interaction findReloadInteractionFromValue(@Nullable Object value, Set<Object> visited) {
        if (value == null) {
            return null;
        }
        if (value instanceof Interaction interaction) {
            return findReloadInteraction(interaction, visited);
        }
        if (value instanceof RootInteraction root) {
            return findReloadInteraction(root, visited);
        }
        if (value instanceof String id) {
            Interaction interaction = Interaction.getAssetMap().getAsset(id);
            Interaction reload = findReloadInteraction(interaction, visited);
            if (reload != null) {
                return reload;
            }
            return findReloadInteraction(RootInteraction.getAssetMap().getAsset(id), visited);
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                Interaction reload = findReloadInteractionFromValue(item, visited);
                if (reload != null) {
                    return reload;
                }
            }
        }
        if (value instanceof Map<?, ?> map) {
            for (Object item : map.values()) {
                Interaction reload = findReloadInteractionFromValue(item, visited);
                if (reload != null) {
                    return reload;
                }
            }
        }
        return null;
    }

    /**
     * Yields an empty array for a null root, a non-array field value or an access failure, so
     * callers simply iterate nothing.
     */
    private static String[] interactionIds(@Nullable RootInteraction root) {
        if (root == null) {
            return new String[0];
        }
        try {
            Object value = ROOT_INTERACTION_IDS.get(root);
            return value instanceof String[] ids ? ids : new String[0];
        } catch (IllegalAccessException exception) {
            return new String[0];
        }
    }

    @Nullable
    private static Object readField(@Nullable Field field, Object target) {
        if (field == null || target == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Runs from the static field initializer, so a missing field is rethrown as
     * ExceptionInInitializerError.
     */
    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Null or blank input becomes "unknown". Otherwise the value is trimmed, backslashes become
     * slashes, any other character outside letters, digits, underscore, dot, slash and dash
     * becomes an underscore, and the result is lowercased: "Weapon Rifle\Mk2" gives
     * "weapon_rifle/mk2". Ids differing only in case therefore share one root id.
     */
    private static String sanitize(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return value.trim()
                .replace('\\', '/')
                .replaceAll("[^A-Za-z0-9_./-]", "_")
                .toLowerCase(Locale.ROOT);
    }
}
