/*
 * Entity component that attaches an in-progress WeaponRepairJob to an entity. The job is supplied
 * at construction, read through job, checked against a listener with belongsTo and ended through
 * cancel. The codec declares no fields, so the job is held only in memory. getComponentType
 * requires registerComponent to have run.
 */
package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.gameplay.durability.WeaponRepairJob;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WeaponRepairJobComponent implements Component<EntityStore> {
    public static final String KEY = HygunsPluginMain.key("WeaponRepairJob");
    public static final BuilderCodec<WeaponRepairJobComponent> CODEC = BuilderCodec.builder(
                    WeaponRepairJobComponent.class,
                    WeaponRepairJobComponent::new
            )
            .build();

    private static ComponentType<EntityStore, WeaponRepairJobComponent> componentType;

    @Nullable
    private WeaponRepairJob job;

    public WeaponRepairJobComponent() {
    }

    public WeaponRepairJobComponent(@Nonnull WeaponRepairJob job) {
        this.job = job;
    }

    public static void registerComponent(ComponentRegistryProxy<EntityStore> componentRegistry) {
        componentType = componentRegistry.registerComponent(
                WeaponRepairJobComponent.class,
                KEY,
                CODEC
        );
    }

    @Nonnull
    public static ComponentType<EntityStore, WeaponRepairJobComponent> getComponentType() {
        ComponentType<EntityStore, WeaponRepairJobComponent> type = componentType;
        if (type == null) {
            throw new IllegalStateException("WeaponRepairJobComponent type is not registered.");
        }

        return type;
    }

    @Nullable
    public WeaponRepairJob job() {
        return job;
    }

    public void cancel() {
        // Clears the field before cancelling, so the component no longer reports the job while its
        // cancel runs, and a second cancel call does nothing.
        WeaponRepairJob current = job;
        this.job = null;
        if (current != null) {
            current.cancel();
        }
    }

    public boolean belongsTo(@Nonnull WeaponRepairJob.Listener listener) {
        // With no job the result is false without consulting the job's listener check.
        return job != null && job.belongsTo(listener);
    }

    @Override
    public WeaponRepairJobComponent clone() {
        WeaponRepairJobComponent copy = new WeaponRepairJobComponent();
        // The copy refers to the same job object, so cancelling through either component cancels
        // that shared job.
        copy.job = job;
        return copy;
    }
}
