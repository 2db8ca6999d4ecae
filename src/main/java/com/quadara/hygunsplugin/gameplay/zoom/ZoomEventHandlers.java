/*
 * Connects zoom state to the rest of gameplay through event-bus handlers. A broken attachment that
 * carries zoom settings is turned into a ZoomSettingsInvalidatedEvent, and that event makes
 * ZoomManager disable a zoom that is active. Zoom enabled and disabled events show and hide the
 * zoom HUD, and each weapon shot applies scoped camera recoil to players who have a zoom state
 * component. All handlers subscribe on the bus passed to register, while the invalidation event is
 * published on the global bus.
 */
package com.quadara.hygunsplugin.gameplay.zoom;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.quadara.hygunsplugin.events.AttachmentBrokenEvent;
import com.quadara.hygunsplugin.events.WeaponFiredEvent;
import com.quadara.hygunsplugin.events.ZoomDisabledEvent;
import com.quadara.hygunsplugin.events.ZoomEnabledEvent;
import com.quadara.hygunsplugin.events.ZoomSettingsInvalidatedEvent;
import com.quadara.hygunsplugin.runtime.components.ZoomStateComponent;

import javax.annotation.Nonnull;

public final class ZoomEventHandlers {

    private ZoomEventHandlers() {
    }

    public static void register(@Nonnull EventBus eventBus) {
        eventBus.subscribe(
                AttachmentBrokenEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "ZoomEventHandlers.onAttachmentBroken",
                ZoomEventHandlers::onAttachmentBroken
        );
        eventBus.subscribe(
                ZoomSettingsInvalidatedEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "ZoomEventHandlers.disableZoomWhenSettingsInvalidated",
                ZoomEventHandlers::disableZoomWhenSettingsInvalidated
        );
        eventBus.subscribe(
                ZoomEnabledEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "ZoomEventHandlers.showZoomHud",
                ZoomEventHandlers::showZoomHud
        );
        eventBus.subscribe(
                ZoomDisabledEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "ZoomEventHandlers.hideZoomHud",
                ZoomEventHandlers::hideZoomHud
        );
        eventBus.subscribe(
                WeaponFiredEvent.class,
                EventPhase.NOTIFICATION,
                EventPriority.NORMAL,
                "ZoomEventHandlers.applyScopedCameraRecoil",
                ZoomEventHandlers::applyScopedCameraRecoil
        );
    }

    /**
     * Only attachments whose zoom settings hold at least one value matter. A missing player ref,
     * missing settings or empty zoom settings stops here, so breaking an attachment with no zoom
     * effect never touches zoom state.
     */
    private static void onAttachmentBroken(@Nonnull AttachmentBrokenEvent event) {
        if (event.playerRef() == null
                || event.attachment().settings() == null
                || event.attachment().settings().zoomSettings() == null
                || !event.attachment().settings().zoomSettings().hasAnyValue()) {
            return;
        }
        // Re-published on the global bus with the ATTACHMENT_BROKEN reason, which
        // disableZoomWhenSettingsInvalidated then maps to a disable reason.
        EventBus.global().publish(new ZoomSettingsInvalidatedEvent(
                event.playerEntityRef(),
                event.playerRef(),
                event.commandBuffer(),
                ZoomSettingsInvalidatedEvent.Reason.ATTACHMENT_BROKEN
        ));
    }

    private static void disableZoomWhenSettingsInvalidated(@Nonnull ZoomSettingsInvalidatedEvent event) {
        // Players who are not zooming are left alone, so an invalidation while unscoped does
        // nothing.
        if (!ZoomManager.isZooming(event.playerEntityRef())) {
            return;
        }
        // When the event carries a command buffer, the buffer-taking overload of disableZoom is
        // used; otherwise the three-argument overload is the fallback.
        if (event.commandBuffer() != null) {
            ZoomManager.disableZoom(
                    event.playerEntityRef(),
                    event.playerRef(),
                    event.commandBuffer(),
                    toDisableReason(event.reason())
            );
            return;
        }
        ZoomManager.disableZoom(
                event.playerEntityRef(),
                event.playerRef(),
                toDisableReason(event.reason())
        );
    }

    private static void showZoomHud(@Nonnull ZoomEnabledEvent event) {
        ZoomManager.showZoomHud(event.playerRef(), event.zoomState());
    }

    private static void hideZoomHud(@Nonnull ZoomDisabledEvent event) {
        ZoomManager.hideZoomHud(event.playerRef());
    }

    private static void applyScopedCameraRecoil(@Nonnull WeaponFiredEvent event) {
        // Recoil needs both a player ref and a positive shake intensity; a zero or negative
        // intensity skips the component lookup entirely.
        if (event.playerRef() == null || event.cameraShakeIntensity() <= 0.0f) {
            return;
        }
        // Reads the zoom state through the event's command buffer; if the player has no
        // ZoomStateComponent, no recoil is applied.
        ZoomStateComponent zoomState = event.commandBuffer().getComponent(
                event.playerEntityRef(),
                ZoomStateComponent.getComponentType()
        );
        if (zoomState == null) {
            return;
        }
        ZoomManager.applyScopedCameraRecoil(
                zoomState,
                event.playerRef(),
                event.cameraShakeIntensity()
        );
    }

    /**
     * Maps invalidation reasons onto disable reasons. A slot change keeps its own reason, while
     * each attachment-related reason, including a plain attachment change or a durability change,
     * is reported as ATTACHMENT_BROKEN. Because this is an exhaustive switch expression over an
     * enum without a default, adding an invalidation reason fails compilation until it is mapped
     * here.
     */
    private static ZoomDisabledEvent.Reason toDisableReason(
            @Nonnull ZoomSettingsInvalidatedEvent.Reason reason
    ) {
        return switch (reason) {
            case ACTIVE_SLOT_CHANGED -> ZoomDisabledEvent.Reason.ACTIVE_SLOT_CHANGED;
            case ATTACHMENT_CHANGED, DURABILITY_CHANGED, ATTACHMENT_BROKEN -> ZoomDisabledEvent.Reason.ATTACHMENT_BROKEN;
        };
    }
}
