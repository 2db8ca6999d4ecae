// Stand-in for the Hytale server API (not the real server): sets up interactions: components, systems, built-in types and pack loading.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.components.CarriedBlock;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.WieldingInteraction;
import com.hypixel.hytale.server.core.modules.interaction.system.InteractionSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.bson.BsonDocument;
import standin.AssetPacks;

import java.util.List;

public final class InteractionModule {
    private static InteractionModule instance;

    private ComponentType<EntityStore, InteractionManager> interactionManagerType;
    private ComponentType<EntityStore, Interactions> interactionsType;
    private ComponentType<EntityStore, CarriedBlock> carriedBlockType;

    private InteractionModule() {
    }

    /** The module, set up on first use. */
    public static synchronized InteractionModule get() {
        if (instance == null) {
            instance = new InteractionModule();
            instance.setup();
        }
        return instance;
    }

    private void setup() {
        interactionManagerType = EntityStore.REGISTRY.registerComponent(InteractionManager.class, InteractionManager::new);
        interactionsType = EntityStore.REGISTRY.registerComponent(Interactions.class, Interactions::new);
        carriedBlockType = EntityStore.REGISTRY.registerComponent(CarriedBlock.class, CarriedBlock::new);
        EntityStore.REGISTRY.registerSystem(new InteractionSystems.TickInteractionManagerSystem());
        EntityStore.REGISTRY.registerSystem(new InteractionSystems.TrackerTickSystem());
        Interaction.CODEC.register("Simple", SimpleInteraction.class, SimpleInteraction.CODEC);
        Interaction.CODEC.register("Wielding", WieldingInteraction.class, WieldingInteraction.CODEC);
        AssetPacks.registerLoader("Item/Interactions", (id, json) -> load(Interaction.getAssetStore(), id, json));
        AssetPacks.registerLoader("Item/RootInteractions", (id, json) -> load(RootInteraction.getAssetStore(), id, json));
    }

    private static <T> void load(AssetStore<String, T, ?> store, String id, String json) {
        store.loadAssets("pack", List.of(store.decode(id, BsonDocument.parse(json))));
    }

    public ComponentType<EntityStore, InteractionManager> getInteractionManagerComponent() {
        return interactionManagerType;
    }

    public ComponentType<EntityStore, Interactions> getInteractionsComponentType() {
        return interactionsType;
    }

    public ComponentType<EntityStore, CarriedBlock> getCarriedBlockComponentType() {
        return carriedBlockType;
    }
}
