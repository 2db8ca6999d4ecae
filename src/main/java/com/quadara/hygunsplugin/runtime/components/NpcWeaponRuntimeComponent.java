/*
 * Entity component that remembers the item stack an NPC's weapon handling is tracking. The codec
 * declares no fields, so the tracked stack is held only in memory. matches compares it with the
 * currently equipped stack by item id alone. getComponentType needs registerComponent to have run
 * first.
 */
package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class NpcWeaponRuntimeComponent implements Component<EntityStore> {
    public static final String KEY = HygunsPluginMain.key("NpcWeaponRuntime");
    public static final BuilderCodec<NpcWeaponRuntimeComponent> CODEC = BuilderCodec.builder(
                    NpcWeaponRuntimeComponent.class,
                    NpcWeaponRuntimeComponent::new
            )
            .build();

    /**
     * Assigned by registerComponent; getComponentType throws while it is still null.
     */
    private static ComponentType<EntityStore, NpcWeaponRuntimeComponent> componentType;

    @Nullable
    private ItemStack trackedStack;

    public static void registerComponent(ComponentRegistryProxy<EntityStore> componentRegistry) {
        componentType = componentRegistry.registerComponent(
                NpcWeaponRuntimeComponent.class,
                KEY,
                CODEC
        );
    }

    @Nonnull
    public static ComponentType<EntityStore, NpcWeaponRuntimeComponent> getComponentType() {
        ComponentType<EntityStore, NpcWeaponRuntimeComponent> type = componentType;
        if (type == null) {
            throw new IllegalStateException("NpcWeaponRuntimeComponent type is not registered.");
        }

        return type;
    }

    @Nullable
    public ItemStack trackedStack() {
        return trackedStack;
    }

    public void setTrackedStack(@Nullable ItemStack trackedStack) {
        this.trackedStack = trackedStack;
    }

    public boolean matches(@Nonnull ItemStack equippedStack) {
        // When isEmpty reports the tracked stack empty there is nothing to match, and getItemId is
        // never reached.
        if (ItemStack.isEmpty(this.trackedStack)) {
            return false;
        }

        // Compares item ids ignoring case, so two stacks of the same item match even if their
        // quantity or metadata differ.
        return this.trackedStack.getItemId().equalsIgnoreCase(equippedStack.getItemId());
    }

    @Override
    public NpcWeaponRuntimeComponent clone() {
        return new NpcWeaponRuntimeComponent();
    }
}
