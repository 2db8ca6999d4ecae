/*
 * A server-side instant interaction that only begins a reload. firstRun resolves the weapon
 * context and asks ReloadEligibility for a Result holding the stack, effective settings, ammo
 * data, reload amount, duration and ammo item id. It publishes BeforeWeaponReloadEvent with those
 * values and passes the same Result to ReloadManager.start. That one Result also feeds every
 * failure event raised after eligibility, so the event, the start call and fail all work from the
 * same values.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.events.BeforeWeaponReloadEvent;
import com.quadara.hygunsplugin.events.WeaponReloadFailedEvent;
import com.quadara.hygunsplugin.gameplay.reload.ReloadEligibility;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;
import com.quadara.hygunsplugin.support.interaction.WCHudInteractionBridge;
import com.quadara.hygunsplugin.support.interaction.WeaponInteractionContext;

import javax.annotation.Nonnull;

/**
 * Starts a timed reload of the held gun. It fails, after publishing WeaponReloadFailedEvent with
 * the reason and marking the input overlay, when ReloadEligibility refuses, when a
 * BeforeWeaponReloadEvent listener cancels, or when the reload cannot start; otherwise it hands the
 * reload to ReloadManager and finishes at once (the rounds go in when the reload time is up).
 */
public class ReloadInteraction extends SimpleInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("Reload");
    public static final BuilderCodec<ReloadInteraction> CODEC = InteractionChain.of(
                    ReloadInteraction.class,
                    ReloadInteraction::new,
                    BuilderCodec.builder(ReloadInteraction.class, ReloadInteraction::new, SimpleInstantInteraction.CODEC))
            .documentation("Reloads the held weapon from the ammo in the inventory after its reload time.")
            .build();

    public ReloadInteraction(String id) {
        super(id);
    }

    protected ReloadInteraction() {
    }

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        WeaponInteractionContext weapon = WeaponInteractionContext.resolve(context);
        // With no weapon context there are no settings or ammo to report, so the event carries
        // only the context, entity and held item. It is skipped when the command buffer or entity
        // is missing, but the HUD bridge is failed either way.
        if (weapon == null) {
            CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
            Ref<EntityStore> ref = context.getEntity();
            if (commandBuffer != null && ref != null) {
                EventBus.global().publish(new WeaponReloadFailedEvent(context, commandBuffer, ref, null, null,
                        context.getHeldItem(), null, null, WeaponReloadFailedEvent.Reason.INVALID_CONTEXT));
            }
            WCHudInteractionBridge.fail(context);
            return;
        }

        // Computed once here and reused for the event, the start call and every later failure.
        ReloadEligibility.Result result = ReloadEligibility.resolve(weapon, null);
        // The runtime identity comes from the stack that eligibility chose, not from
        // weapon.itemStack().
        RuntimeItemRef runtimeRef = RuntimeItemIdentity.resolve(result.weaponStack());
        // Even an allowed result fails when a value the event or the reload needs is missing; a
        // refusal keeps its own reason, and anything else becomes INVALID_CONTEXT.
        if (!result.allowed() || runtimeRef == null || result.ammoData() == null || result.ammoItemId() == null) {
            fail(weapon, result, result.failureReason() != null
                    ? result.failureReason()
                    : WeaponReloadFailedEvent.Reason.INVALID_CONTEXT);
            return;
        }

        BeforeWeaponReloadEvent before = new BeforeWeaponReloadEvent(
                context,
                weapon.commandBuffer(),
                weapon.ref(),
                weapon.player(),
                weapon.playerRef(),
                result.weaponStack(),
                runtimeRef,
                result.effectiveSettings(),
                result.ammoData(),
                result.reloadAmount(),
                result.reloadDurationMs(),
                result.ammoItemId());
        EventBus.global().publish(before);
        // A cancelling listener stops the reload before ReloadManager is called, so nothing is
        // started for it.
        if (before.isCancelled()) {
            fail(weapon, result, WeaponReloadFailedEvent.Reason.BEFORE_RELOAD_CANCELLED);
            return;
        }

        // Receives the same Result the listeners were shown and returns false when the reload
        // cannot start.
        if (!ReloadManager.start(weapon, result)) {
            // Only an NPC (whose eligibility has no reload-in-progress check) gets here while reloading.
            fail(weapon, result, ReloadManager.isReloading(weapon.ref())
                    ? WeaponReloadFailedEvent.Reason.ALREADY_RELOADING
                    : WeaponReloadFailedEvent.Reason.INVALID_CONTEXT);
            return;
        }
        // Finishing right away is expected: the interaction does not wait out the reload time,
        // which ReloadManager tracks from here.
        InteractionStateSupport.finish(context);
    }

    private static void fail(
            @Nonnull WeaponInteractionContext weapon,
            @Nonnull ReloadEligibility.Result result,
            @Nonnull WeaponReloadFailedEvent.Reason reason
    ) {
        // Falls back to the context's stack when the result has none, so the event names the held
        // weapon where possible.
        EventBus.global().publish(new WeaponReloadFailedEvent(
                weapon.interactionContext(),
                weapon.commandBuffer(),
                weapon.ref(),
                weapon.playerRef(),
                weapon.player(),
                result.weaponStack() != null ? result.weaponStack() : weapon.itemStack(),
                result.effectiveSettings(),
                result.ammoData(),
                reason));
        // The bridge is marked after publishing, so listeners run before the input overlay shows
        // the failure.
        WCHudInteractionBridge.fail(weapon.interactionContext());
    }
}
