package com.quadara.hygunsplugin.gameplay.zoom;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.gameplay.player.CorePlayerRemovedFromWorldEvent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.camera.CameraManager;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.events.BeforeZoomToggleEvent;
import com.quadara.hygunsplugin.events.ZoomDisabledEvent;
import com.quadara.hygunsplugin.events.ZoomEnabledEvent;
import com.quadara.hygunsplugin.runtime.components.ZoomStateComponent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Scope zoom of players. A player zooms while a ZoomStateComponent sits on the player entity; turning
 * zoom on or off publishes the zoom events, and their handlers (ZoomEventHandlers) show and hide the
 * scope overlay HUD and set the camera zoom.
 */
public final class ZoomManager {
    public static final String HUD_ID = "HyGunsZoomOverlay";
    private static final int HUD_Z_INDEX = 0;
    /** A colour the markup takes as is: #rgb to #rrggbbaa, optionally with an opacity like #000000(0.8). */
    private static final String DEFAULT_SIDE_FILL = "#000000";
    private static final Map<UUID, ZoomOverlayHud> SHOWN = new ConcurrentHashMap<>();

    private ZoomManager() {
    }

    public static boolean isZooming(@Nullable Player player) {
        return player != null && isZooming(player.getReference());
    }

    public static boolean isZooming(@Nullable Ref<EntityStore> ref) {
        return ref != null && ref.isValid() && ref.getStore().getComponent(ref, type()) != null;
    }

    /**
     * Turns zoom on with the given settings when the player is not zooming, else off (reason TOGGLE).
     * BeforeZoomToggleEvent goes first; a cancel changes nothing. Returns false when nothing changed:
     * cancelled, or zooming in with settings that have no step.
     */
    public static boolean toggle(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull String scopedItemId,
            @Nonnull ZoomSettings settings
    ) {
        ZoomStateComponent current = commandBuffer.getComponent(ref, type());
        boolean enabling = current == null;
        if (enabling && settings.steps().length == 0) {
            return false;
        }
        // Turning off reports the settings that were in use.
        BeforeZoomToggleEvent before = new BeforeZoomToggleEvent(ref, playerRef, commandBuffer, scopedItemId,
                enabling ? settings : current.settings(), enabling);
        EventBus.global().publish(before);
        if (before.isCancelled()) {
            return false;
        }
        if (!enabling) {
            disableZoom(ref, playerRef, commandBuffer, ZoomDisabledEvent.Reason.TOGGLE);
            return true;
        }
        ZoomStateComponent state = new ZoomStateComponent(settings);
        commandBuffer.putComponent(ref, type(), state);
        EventBus.global().publish(new ZoomEnabledEvent(ref, playerRef, commandBuffer, state));
        return true;
    }

    /** A player who leaves the world stops zooming (PLAYER_LEFT): the zoom state is not kept. */
    public static void onPlayerRemovedFromWorld(@Nonnull CorePlayerRemovedFromWorldEvent event) {
        PlayerRef playerRef = event.holder().getComponent(PlayerRef.getComponentType());
        if (event.holder().getComponent(type()) == null || playerRef == null || playerRef.getReference() == null) {
            return;
        }
        event.holder().tryRemoveComponent(type());
        EventBus.global().publish(new ZoomDisabledEvent(playerRef.getReference(), playerRef, null,
                ZoomDisabledEvent.Reason.PLAYER_LEFT));
    }

    /** Removes the zoom state and publishes ZoomDisabledEvent; does nothing when not zooming. */
    public static void disableZoom(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull ZoomDisabledEvent.Reason reason
    ) {
        if (!ref.isValid() || commandBuffer.getComponent(ref, type()) == null) {
            return;
        }
        commandBuffer.tryRemoveComponent(ref, type());
        EventBus.global().publish(new ZoomDisabledEvent(ref, playerRef, commandBuffer, reason));
    }

    /** The same without a command buffer: changes the entity's store directly. */
    public static void disableZoom(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull ZoomDisabledEvent.Reason reason
    ) {
        if (!ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        if (store.getComponent(ref, type()) == null) {
            return;
        }
        store.removeComponentIfExists(ref, type());
        EventBus.global().publish(new ZoomDisabledEvent(ref, playerRef, null, reason));
    }

    /**
     * Shows the scope overlay (only when the settings name a texture) and zooms the camera to the
     * current step with the settings' transition.
     */
    public static void showZoomHud(@Nonnull PlayerRef playerRef, @Nonnull ZoomStateComponent zoomState) {
        ZoomSettings settings = zoomState.settings();
        UUID uuid = playerRef.getUuid();
        if (settings.overlayTexturePath() != null && !settings.overlayTexturePath().isBlank() && uuid != null) {
            ZoomOverlayHud hud = new ZoomOverlayHud(playerRef, settings);
            hud.show();
            SHOWN.put(uuid, hud);
        } else {
            hideOverlay(playerRef);
        }
        CameraManager.get(playerRef).setZoom(zoomState.zoomFactor(), settings.transitionDurationMs(),
                settings.transitionEasing());
    }

    /** Hides the scope overlay and resets the camera zoom. */
    public static void hideZoomHud(@Nonnull PlayerRef playerRef) {
        hideOverlay(playerRef);
        CameraManager.get(playerRef).resetZoom();
    }

    /** Shakes the camera by the shot's intensity times the current magnification. */
    public static void applyScopedCameraRecoil(
            @Nonnull ZoomStateComponent zoomState,
            @Nonnull PlayerRef playerRef,
            float intensity
    ) {
        if (intensity <= 0.0f) {
            return;
        }
        CameraManager.get(playerRef).shake(intensity * zoomState.zoomFactor());
    }

    private static void hideOverlay(PlayerRef playerRef) {
        ZoomOverlayHud hud = playerRef.getUuid() != null ? SHOWN.remove(playerRef.getUuid()) : null;
        if (hud != null) {
            hud.hide();
        }
    }

    private static ComponentType<EntityStore, ZoomStateComponent> type() {
        return ZoomStateComponent.getComponentType();
    }

    /**
     * The scope overlay: the texture in a centred square the height of the screen, the space left and
     * right of it filled with the side colour.
     */
    private static final class ZoomOverlayHud extends CustomUIHud {
        private final ZoomSettings settings;

        ZoomOverlayHud(PlayerRef playerRef, ZoomSettings settings) {
            super(playerRef, HUD_ID, HUD_Z_INDEX);
            this.settings = settings;
        }

        @Override
        protected void build(@Nonnull UICommandBuilder commandBuilder) {
            String fill = settings.overlaySideFillColor() != null ? settings.overlaySideFillColor() : DEFAULT_SIDE_FILL;
            String texture = settings.overlayTexturePath().trim().replace('\\', '/').replace("\"", "");
            commandBuilder.appendInline("", String.join("\n",
                    "Group #" + HUD_ID + " {",
                    "  Anchor: (Left: 0, Top: 0, Right: 0, Bottom: 0);",
                    "  LayoutMode: Left;",
                    "  Group #" + HUD_ID + "Left { FlexWeight: 1; Background: (Color: " + fill + "); }",
                    "  Group #" + HUD_ID + "Scope { Anchor: (Width: 1080); Background: (TexturePath: \"" + texture + "\"); }",
                    "  Group #" + HUD_ID + "Right { FlexWeight: 1; Background: (Color: " + fill + "); }",
                    "}",
                    ""));
        }
    }

    /** Immutable zoom settings: magnification steps (each at least 1), transition and overlay look. */
    public static final class ZoomSettings {
        /** No steps: the fallback when the held gun has no scope; zoom cannot be turned on with it. */
        public static final ZoomSettings NONE = of(new float[0], 150L, "EaseOut", null, DEFAULT_SIDE_FILL);

        private final float[] steps;
        private final long transitionDurationMs;
        @Nullable
        private final String transitionEasing;
        @Nullable
        private final String overlayTexturePath;
        @Nullable
        private final String overlaySideFillColor;

        private ZoomSettings(float[] steps, long transitionDurationMs, @Nullable String transitionEasing,
                             @Nullable String overlayTexturePath, @Nullable String overlaySideFillColor) {
            this.steps = steps;
            this.transitionDurationMs = transitionDurationMs;
            this.transitionEasing = transitionEasing;
            this.overlayTexturePath = overlayTexturePath;
            this.overlaySideFillColor = overlaySideFillColor;
        }

        /** The steps are copied; null gives no steps, a negative duration 0. */
        @Nonnull
        public static ZoomSettings of(@Nullable float[] steps, long transitionDurationMs, @Nullable String transitionEasing,
                                      @Nullable String overlayTexturePath, @Nullable String overlaySideFillColor) {
            return new ZoomSettings(steps != null ? steps.clone() : new float[0], Math.max(0L, transitionDurationMs),
                    transitionEasing, overlayTexturePath, overlaySideFillColor);
        }

        /** A copy, so callers cannot change the stored steps. */
        @Nonnull
        public float[] steps() {
            return steps.clone();
        }

        public long transitionDurationMs() {
            return transitionDurationMs;
        }

        @Nullable
        public String transitionEasing() {
            return transitionEasing;
        }

        @Nullable
        public String overlayTexturePath() {
            return overlayTexturePath;
        }

        @Nullable
        public String overlaySideFillColor() {
            return overlaySideFillColor;
        }
    }
}
