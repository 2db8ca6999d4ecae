// Stand-in for the Hytale server API (not the real server): one slot of a UI item grid.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.bson.BsonDocument;
import org.bson.BsonString;

public class ItemGridSlot {
    private static final Codec<Value<PatchStyle>> ICON = Codec.of(v -> {
        BsonDocument d = v.asDocument();
        PatchStyle style = new PatchStyle(Value.of(d.getString("TexturePath", new BsonString("")).getValue()));
        if (d.containsKey("Color")) style.setColor(Value.of(d.getString("Color").getValue()));
        return Value.of(style);
    }, icon -> icon.get().toBson());
    private static final String INCOMPATIBLE_OVERLAY = "ItemIncompatible";

    public static final BuilderCodec<ItemGridSlot> CODEC = BuilderCodec.builder(ItemGridSlot.class, ItemGridSlot::new)
        .append(new KeyedCodec<>("ItemStack", ItemStack.CODEC), (s, v) -> s.itemStack = v, s -> s.itemStack).add()
        .append(new KeyedCodec<>("Name", Codec.STRING), (s, v) -> s.name = v, s -> s.name).add()
        .append(new KeyedCodec<>("Description", Codec.STRING), (s, v) -> s.description = v, s -> s.description).add()
        .append(new KeyedCodec<>("Icon", ICON), (s, v) -> s.icon = v, s -> s.icon).add()
        .append(new KeyedCodec<>("SkipItemQualityBackground", Codec.BOOLEAN), (s, v) -> s.skipItemQualityBackground = v,
            s -> s.skipItemQualityBackground).add()
        .append(new KeyedCodec<>("IsActivatable", Codec.BOOLEAN), (s, v) -> s.activatable = v, s -> s.activatable).add()
        .append(new KeyedCodec<>("IsItemIncompatible", Codec.BOOLEAN), (s, v) -> s.itemIncompatible = v, s -> s.itemIncompatible).add()
        .append(new KeyedCodec<>("Overlay", Codec.STRING), (s, v) -> { },
            s -> s.itemIncompatible ? INCOMPATIBLE_OVERLAY : null).add()
        .build();

    private ItemStack itemStack;
    private String name;
    private String description;
    private Value<PatchStyle> icon;
    private boolean skipItemQualityBackground;
    private boolean activatable = true;
    private boolean itemIncompatible;

    public ItemGridSlot() {}

    public ItemGridSlot(ItemStack itemStack) { this.itemStack = itemStack; }

    public ItemGridSlot setName(String name) {
        this.name = name;
        return this;
    }

    public ItemGridSlot setDescription(String description) {
        this.description = description;
        return this;
    }

    public ItemGridSlot setIcon(Value<PatchStyle> icon) {
        this.icon = icon;
        return this;
    }

    public ItemGridSlot setSkipItemQualityBackground(boolean skip) {
        this.skipItemQualityBackground = skip;
        return this;
    }

    public ItemGridSlot setActivatable(boolean activatable) {
        this.activatable = activatable;
        return this;
    }

    public ItemGridSlot setItemIncompatible(boolean incompatible) {
        this.itemIncompatible = incompatible;
        return this;
    }
}
