package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentZoomSettingsResolver;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomManager;
import com.quadara.hygunsplugin.support.interaction.WCHudInteractionBridge;
import com.quadara.hygunsplugin.support.interaction.ZoomInteractionContext;

import javax.annotation.Nonnull;

/**
 * Turns the held gun's scope zoom on, or off again. Zooming in needs a working scope (an installed,
 * unbroken attachment whose zoom settings give at least one step); zooming out is always allowed.
 * Every failure, a cancelled BeforeZoomToggleEvent included, is marked for the input overlay.
 */
public class ToggleZoomInteraction extends SimpleInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("ToggleZoom");
    public static final BuilderCodec<ToggleZoomInteraction> CODEC = InteractionChain.of(
                    ToggleZoomInteraction.class,
                    ToggleZoomInteraction::new,
                    BuilderCodec.builder(
                            ToggleZoomInteraction.class,
                            ToggleZoomInteraction::new,
                            SimpleInstantInteraction.CODEC))
            .documentation("Toggles the zoom of the scope installed on the held weapon.")
            .build();

    public ToggleZoomInteraction(String id) {
        super(id);
    }

    protected ToggleZoomInteraction() {
    }

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        ZoomInteractionContext zoom = ZoomInteractionContext.resolve(context);
        // Zoom is a player view: NPCs and contexts without a held item fail.
        if (zoom == null || zoom.player() == null || zoom.playerRef() == null) {
            WCHudInteractionBridge.fail(context);
            return;
        }
        // The fallback has no steps, so zooming in fails without a working scope on the held gun.
        ZoomManager.ZoomSettings settings = AttachmentZoomSettingsResolver.resolve(zoom, ZoomManager.ZoomSettings.NONE);
        if (!ZoomManager.toggle(zoom.ref(), zoom.playerRef(), zoom.commandBuffer(), zoom.heldItem().getItemId(), settings)) {
            WCHudInteractionBridge.fail(context);
            return;
        }
        InteractionStateSupport.finish(context);
    }
}
