// Stand-in for the Hytale server API (not the real server): base of interaction assets (Server/Item/Interactions), typed by "Type".
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.meta.MetaRegistry;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.OperationsBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.bson.BsonString;
import org.bson.BsonValue;

import javax.annotation.Nullable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Interaction implements JsonAssetWithMap<String, DefaultAssetMap<String, Interaction>> {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();
    public static final BuilderCodec<Interaction> ABSTRACT_CODEC = BuilderCodec.abstractBuilder(Interaction.class).build();
    public static final MetaRegistry<InteractionContext> CONTEXT_META_REGISTRY = new MetaRegistry<>();
    private static final AssetStore<String, Interaction, DefaultAssetMap<String, Interaction>> ASSET_STORE =
            new AssetStore<>(Interaction.class, CODEC, Interaction::getId);
    private static final AtomicInteger INLINE_IDS = new AtomicInteger();
    /** A child interaction: its id, or an inline object that is loaded as an asset of its own ("*Inline_<n>"). */
    public static final Codec<String> CHILD_ASSET_CODEC = new Codec<>() {
        @Override
        public String decode(BsonValue value, ExtraInfo extraInfo) {
            if (value == null || value.isNull()) {
                return null;
            }
            if (!value.isDocument()) {
                return value.asString().getValue();
            }
            String id = "*Inline_" + INLINE_IDS.incrementAndGet();
            Interaction child = ASSET_STORE.decode(id, value.asDocument());
            ASSET_STORE.loadAssets("inline", List.of(child));
            return id;
        }

        @Override
        public BsonValue encode(String value, ExtraInfo extraInfo) {
            return new BsonString(value);
        }
    };

    protected String id;

    protected Interaction() {
    }

    protected Interaction(String id) {
        this.id = id;
    }

    public static DefaultAssetMap<String, Interaction> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public static AssetStore<String, Interaction, DefaultAssetMap<String, Interaction>> getAssetStore() {
        return ASSET_STORE;
    }

    /** The loaded interaction, or one that fails when run. */
    public static Interaction getInteractionOrUnknown(@Nullable String id) {
        Interaction interaction = getAssetMap().getAsset(id);
        return interaction != null ? interaction : new Unknown(id);
    }

    /** The asset index; -1 for null, 0 for an id that is not loaded. */
    public static int getInteractionIdOrUnknown(@Nullable String id) {
        return id == null ? -1 : getAssetMap().getIndexOrDefault(id, 0);
    }

    @Override
    public String getId() {
        return id;
    }

    /** Adds this interaction's operations; by default the interaction alone. */
    public void compile(OperationsBuilder builder) {
        builder.addOperation(this);
    }

    /** Walks the child interactions; true once the collector stopped the walk. */
    public boolean walk(Collector collector, InteractionContext context) {
        return false;
    }

    public boolean needsRemoteSync() {
        return false;
    }

    /** Called by the chain runner for each tick of this operation; time counts seconds since its first run. */
    public void tick(Ref<EntityStore> ref, boolean firstRun, float time, InteractionType type, InteractionContext context,
                     CooldownHandler cooldownHandler) {
        tick0(firstRun, time, type, context, cooldownHandler);
    }

    protected abstract void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context,
                                  CooldownHandler cooldownHandler);

    /** Client-side prediction; the stand-in has no client that predicts. */
    protected void simulateTick0(boolean firstRun, float time, InteractionType type, InteractionContext context,
                                 CooldownHandler cooldownHandler) {
    }

    protected com.hypixel.hytale.protocol.Interaction generatePacket() {
        return new com.hypixel.hytale.protocol.SimpleInteraction();
    }

    private static final class Unknown extends Interaction {
        private Unknown(@Nullable String id) {
            super(id);
        }

        @Override
        protected void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context,
                             CooldownHandler cooldownHandler) {
            context.getState().state = InteractionState.Failed;
        }
    }
}
