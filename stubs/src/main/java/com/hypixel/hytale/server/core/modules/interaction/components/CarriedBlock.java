// Stand-in for the Hytale server API (not the real server): the block an entity carries in its hands (none in the stand-in unless put).
package com.hypixel.hytale.server.core.modules.interaction.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public class CarriedBlock implements Component<EntityStore> {
    @Nullable
    private String carriedItemId;

    public static ComponentType<EntityStore, CarriedBlock> getComponentType() {
        return InteractionModule.get().getCarriedBlockComponentType();
    }

    @Nullable
    public String getCarriedItemId() {
        return carriedItemId;
    }

    @Override
    public CarriedBlock clone() {
        CarriedBlock copy = new CarriedBlock();
        copy.carriedItemId = carriedItemId;
        return copy;
    }
}
