// Stand-in for the Hytale server API (not the real server): an item asset, loaded from Server/Item/Items/**.json.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemResourceType;
import com.hypixel.hytale.protocol.PrioritySlot;
import com.hypixel.hytale.server.core.Message;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

import javax.annotation.Nullable;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class Item implements JsonAssetWithMap<String, DefaultAssetMap<String, Item>> {
    public static final int DEFAULT_MAX_STACK = 100;

    private static final Codec<ItemResourceType> RESOURCE_TYPE_CODEC = BuilderCodec.builder(ItemResourceType.class, ItemResourceType::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (r, v) -> r.id = v, r -> r.id).add().build();
    private static final Codec<Map<String, BsonDocument>> STATES_CODEC = Codec.of(v -> {
        Map<String, BsonDocument> states = new LinkedHashMap<>();
        v.asDocument().forEach((name, overrides) -> states.put(name, overrides.asDocument()));
        return states;
    }, Item::toDocument);
    /** "Tags": ["A", ..] or {"Type": ["A", ..]} (both the key and each value become tags). */
    private static final Codec<String[]> TAGS_CODEC = Codec.of(v -> {
        Set<String> tags = new LinkedHashSet<>();
        if (v.isArray()) v.asArray().forEach(t -> tags.add(t.asString().getValue()));
        else v.asDocument().forEach((k, vs) -> {
            tags.add(k);
            vs.asArray().forEach(t -> tags.add(t.asString().getValue()));
        });
        return tags.toArray(String[]::new);
    }, Codec.STRING_ARRAY::encode);

    public static final BuilderCodec<Item> CODEC;

    static {
        BuilderCodec.Builder<Item> b = BuilderCodec.builder(Item.class, Item::new);
        field(b, "MaxDurability", Codec.DOUBLE, (i, v) -> i.maxDurability = v, i -> i.maxDurability);
        field(b, "DurabilityLossOnHit", Codec.DOUBLE, (i, v) -> i.durabilityLossOnHit = v, i -> i.durabilityLossOnHit);
        field(b, "MaxStack", Codec.INTEGER, (i, v) -> i.maxStack = v, i -> i.maxStack);
        field(b, "Interactions", new EnumMapCodec<>(InteractionType.class, Codec.STRING, false), (i, v) -> i.interactions = v, i -> i.interactions);
        field(b, "InteractionConfig", InteractionConfig.CODEC, (i, v) -> i.interactionConfig = v, i -> i.interactionConfig);
        field(b, "BlockId", Codec.STRING, (i, v) -> i.blockId = v, i -> i.blockId);
        field(b, "State", STATES_CODEC, (i, v) -> i.states = v, i -> i.states);
        field(b, "Recipe", CraftingRecipe.CODEC, (i, v) -> i.recipe = v, i -> i.recipe);
        field(b, "ResourceTypes", new ArrayCodec<>(RESOURCE_TYPE_CODEC, ItemResourceType[]::new), (i, v) -> i.resourceTypes = v, i -> i.resourceTypes);
        field(b, "Tags", TAGS_CODEC, Item::setTags, i -> i.tags);
        CODEC = b.build();
    }

    private static final AssetStore<String, Item, DefaultAssetMap<String, Item>> STORE =
            new AssetStore<>(Item.class, CODEC, Item::getId, (item, id) -> item.id = id) {
                @Override
                protected Map<String, Item> derivedAssets(String key, Item asset, BsonDocument document) {
                    Map<String, Item> variants = new LinkedHashMap<>();
                    asset.states.forEach((name, overrides) -> {
                        Item variant = decode(stateVariantId(key, name), overrides, asset);
                        variant.baseItemId = key;
                        variants.put(variant.id, variant);
                    });
                    return variants;
                }
            };

    static {
        STORE.setTagsOf(item -> item.tagIndexes);
    }

    private String id;
    @Nullable
    private String baseItemId;
    private double maxDurability;
    private double durabilityLossOnHit;
    private int maxStack = DEFAULT_MAX_STACK;
    @Nullable
    private Map<InteractionType, String> interactions;
    private InteractionConfig interactionConfig = new InteractionConfig();
    @Nullable
    private String blockId;
    private Map<String, BsonDocument> states = Map.of();
    @Nullable
    private CraftingRecipe recipe;
    @Nullable
    private ItemResourceType[] resourceTypes;
    private String[] tags = new String[0];
    private int[] tagIndexes = new int[0];

    private static <F> void field(BuilderCodec.Builder<Item> b, String key, Codec<F> codec, BiConsumer<Item, F> set, Function<Item, F> get) {
        b.appendInherited(new KeyedCodec<>(key, codec), set, get, (item, parent) -> set.accept(item, get.apply(parent))).add();
    }

    private static BsonDocument toDocument(Map<String, BsonDocument> states) {
        BsonDocument doc = new BsonDocument();
        states.forEach(doc::put);
        return doc;
    }

    public static String stateVariantId(String baseId, String state) {
        return "*" + baseId + "_State_" + state;
    }

    public static AssetStore<String, Item, DefaultAssetMap<String, Item>> getAssetStore() {
        return STORE;
    }

    public static DefaultAssetMap<String, Item> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    /** The id of the item this is a state variant of, or its own id. */
    public String getBaseItemId() {
        return baseItemId != null ? baseItemId : id;
    }

    /** The variant id for a state, or null when the (base) item declares no such state. */
    @Nullable
    public String getItemIdForState(String state) {
        Item base = baseItemId != null ? getAssetMap().getAsset(baseItemId) : this;
        return base != null && base.states.containsKey(state) ? stateVariantId(base.id, state) : null;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public double getDurabilityLossOnHit() {
        return durabilityLossOnHit;
    }

    public int getMaxStack() {
        return maxDurability > 0 ? 1 : Math.max(1, maxStack);
    }

    @Nullable
    public Map<InteractionType, String> getInteractions() {
        return interactions;
    }

    public InteractionConfig getInteractionConfig() {
        return interactionConfig;
    }

    @Nullable
    public String getBlockId() {
        return blockId;
    }

    public void collectRecipesToGenerate(List<CraftingRecipe> recipes) {
        if (recipe != null) recipes.add(recipe);
    }

    @Nullable
    public ItemResourceType[] getResourceTypes() {
        return resourceTypes;
    }

    public int[] getTagIndexes() {
        return tagIndexes.clone();
    }

    private void setTags(String[] tags) {
        this.tags = tags != null ? tags : new String[0];
        this.tagIndexes = Arrays.stream(this.tags).mapToInt(AssetRegistry::getOrCreateTagIndex).toArray();
    }

    public Message getTranslationMessage() {
        return Message.translation("server.items." + getBaseItemId() + ".name");
    }

    public Message getDescriptionMessage() {
        return Message.translation("server.items." + getBaseItemId() + ".description");
    }

    @Override
    public String toString() {
        return "Item(" + id + ")";
    }

    /** "InteractionConfig": {"Priority": {"<InteractionType>": n | {"MainHand": n, "OffHand": n}}}. */
    public static class InteractionConfig {
        static final Codec<InteractionConfig> CODEC = Codec.of(v -> {
            InteractionConfig config = new InteractionConfig();
            BsonValue priority = v.asDocument().get("Priority");
            if (priority != null) priority.asDocument().forEach((type, value) -> {
                Map<PrioritySlot, Integer> slots = new EnumMap<>(PrioritySlot.class);
                if (value.isNumber()) for (PrioritySlot slot : PrioritySlot.values()) slots.put(slot, value.asNumber().intValue());
                else value.asDocument().forEach((slot, n) -> slots.put(PrioritySlot.valueOf(slot), n.asNumber().intValue()));
                config.priorities.put(InteractionType.valueOf(type), slots);
            });
            return config;
        }, config -> {
            BsonDocument priority = new BsonDocument();
            config.priorities.forEach((type, slots) -> {
                BsonDocument d = new BsonDocument();
                slots.forEach((slot, n) -> d.put(slot.name(), new BsonInt32(n)));
                priority.put(type.name(), d);
            });
            return new BsonDocument("Priority", priority);
        });

        private final Map<InteractionType, Map<PrioritySlot, Integer>> priorities = new EnumMap<>(InteractionType.class);

        public int getPriorityFor(InteractionType type, PrioritySlot slot) {
            Map<PrioritySlot, Integer> slots = priorities.get(type);
            Integer priority = slots != null ? slots.get(slot) : null;
            return priority != null ? priority : 0;
        }
    }
}
