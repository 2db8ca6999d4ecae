// Stand-in for the Hytale server API (not the real server): a root interaction asset (Server/Item/RootInteractions): the interactions
// an input runs, in order, and an optional cooldown.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.OperationsBuilder;

import javax.annotation.Nullable;
import java.util.List;

public class RootInteraction implements JsonAssetWithMap<String, DefaultAssetMap<String, RootInteraction>> {
    private static final BuilderCodec<Cooldown> COOLDOWN_CODEC = BuilderCodec.builder(Cooldown.class, Cooldown::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (c, v) -> c.cooldownId = v, c -> c.cooldownId).add()
            .append(new KeyedCodec<>("Cooldown", Codec.FLOAT), (c, v) -> c.seconds = v, c -> c.seconds).add()
            .build();
    public static final BuilderCodec<RootInteraction> CODEC = BuilderCodec.builder(RootInteraction.class, RootInteraction::new)
            .appendInherited(new KeyedCodec<>("Interactions", new ArrayCodec<>(Interaction.CHILD_ASSET_CODEC, String[]::new)),
                    (r, v) -> r.interactionIds = v, r -> r.interactionIds, (r, p) -> r.interactionIds = p.interactionIds).add()
            .appendInherited(new KeyedCodec<>("Cooldown", COOLDOWN_CODEC),
                    (r, v) -> r.cooldown = v, r -> r.cooldown, (r, p) -> r.cooldown = p.cooldown).add()
            .build();
    private static final AssetStore<String, RootInteraction, DefaultAssetMap<String, RootInteraction>> ASSET_STORE =
            new AssetStore<>(RootInteraction.class, CODEC, RootInteraction::getId);

    protected String id;
    private String[] interactionIds = new String[0];
    @Nullable
    private Cooldown cooldown;

    protected RootInteraction() {
    }

    public RootInteraction(String id, String[] interactionIds) {
        this.id = id;
        this.interactionIds = interactionIds;
    }

    public static DefaultAssetMap<String, RootInteraction> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public static AssetStore<String, RootInteraction, DefaultAssetMap<String, RootInteraction>> getAssetStore() {
        return ASSET_STORE;
    }

    @Override
    public String getId() {
        return id;
    }

    /** Compiles the root's interactions, in order, into the operations a chain runs. */
    public List<OperationsBuilder.Operation> build() {
        OperationsBuilder builder = new OperationsBuilder();
        for (String interactionId : interactionIds) {
            Interaction.getInteractionOrUnknown(interactionId).compile(builder);
        }
        return builder.build();
    }

    /** The cooldown started when a chain of this root starts (its "Id", else the root id); null without one. */
    @Nullable
    public String getCooldownId() {
        return cooldown == null ? null : cooldown.cooldownId != null ? cooldown.cooldownId : id;
    }

    public float getCooldownSeconds() {
        return cooldown == null || cooldown.seconds == null ? 0f : cooldown.seconds;
    }

    private static final class Cooldown {
        private String cooldownId;
        private Float seconds;
    }
}
