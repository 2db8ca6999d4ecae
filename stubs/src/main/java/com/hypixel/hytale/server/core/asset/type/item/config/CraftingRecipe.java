// Stand-in for the Hytale server API (not the real server): an item's crafting recipe ("Recipe" in item JSON).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import javax.annotation.Nullable;

public class CraftingRecipe {
    public static final BuilderCodec<CraftingRecipe> CODEC = BuilderCodec.builder(CraftingRecipe.class, CraftingRecipe::new)
            .append(new KeyedCodec<>("Input", new ArrayCodec<>(MaterialQuantity.CODEC, MaterialQuantity[]::new)),
                    (r, v) -> r.input = v, r -> r.input).add()
            .append(new KeyedCodec<>("TimeSeconds", Codec.FLOAT), (r, v) -> r.timeSeconds = v, r -> r.timeSeconds).add()
            .build();

    @Nullable
    private MaterialQuantity[] input;
    private float timeSeconds;

    @Nullable
    public MaterialQuantity[] getInput() {
        return input;
    }

    public float getTimeSeconds() {
        return timeSeconds;
    }
}
