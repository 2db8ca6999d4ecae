package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomManager;

import javax.annotation.Nonnull;

/**
 * Present on a player entity while the player zooms: the zoom settings in use (zoomed to the first step).
 * The codec has no fields, so zoom is not saved; a loaded component has no steps.
 */
public final class ZoomStateComponent implements Component<EntityStore> {
    public static final String KEY = HygunsPluginMain.key("ZoomState");
    public static final BuilderCodec<ZoomStateComponent> CODEC = BuilderCodec.builder(
                    ZoomStateComponent.class,
                    ZoomStateComponent::new
            )
            .build();

    private static ComponentType<EntityStore, ZoomStateComponent> componentType;

    private final ZoomManager.ZoomSettings settings;

    public ZoomStateComponent() {
        this(ZoomManager.ZoomSettings.NONE);
    }

    public ZoomStateComponent(@Nonnull ZoomManager.ZoomSettings settings) {
        this.settings = settings;
    }

    public static void registerComponent(ComponentRegistryProxy<EntityStore> componentRegistry) {
        componentType = componentRegistry.registerComponent(ZoomStateComponent.class, KEY, CODEC);
    }

    @Nonnull
    public static ComponentType<EntityStore, ZoomStateComponent> getComponentType() {
        ComponentType<EntityStore, ZoomStateComponent> type = componentType;
        if (type == null) {
            throw new IllegalStateException("ZoomStateComponent type is not registered.");
        }
        return type;
    }

    @Nonnull
    public ZoomManager.ZoomSettings settings() {
        return settings;
    }

    /**
     * The magnification of the first step; 1 (no zoom) when the settings have no steps.
     */
    public float zoomFactor() {
        float[] steps = settings.steps();
        return steps.length == 0 ? 1.0f : steps[0];
    }

    @Override
    public ZoomStateComponent clone() {
        // The settings are immutable, so the copy can share them.
        return new ZoomStateComponent(settings);
    }
}
