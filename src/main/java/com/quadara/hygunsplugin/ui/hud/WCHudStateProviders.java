/*
 * Answers HUD state queries for the WCHud mod: plain flags, a combat-state check that takes a
 * state id, and progress values in the range 0 to 1, each worked out on demand from a
 * WCHudStateContext. register binds the query functions into a WCHudApi under string keys, and the
 * HUD then calls them with a context that carries the player, the player ref and the held item
 * stack. Item queries resolve the stack to a runtime item ref and read its ECS components (ammo,
 * fire delay, reload), while the attachment queries scan the held item's attachment container.
 * Each query returns false or 0 when the context, or the data it needs, is missing.
 */
package com.quadara.hygunsplugin.ui.hud;

import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.wchud.api.WCHudApi;
import com.dalvania.wchud.api.types.WCHudStateContext;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.settings.AttachmentZoomSettings;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponFireSettings;
import com.quadara.hygunsplugin.content.weapon.WeaponContentApi;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentCompatibility;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentDurability;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomManager;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.CombatStatesComponent;
import com.quadara.hygunsplugin.runtime.components.FireDelayComponent;
import com.quadara.hygunsplugin.runtime.components.WeaponReloadComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;

import java.util.List;

/**
 * Holds no state of its own: each query reads live game state on every call and caches nothing
 * between calls.
 */
public final class WCHudStateProviders {

    private WCHudStateProviders() {}

    /** Registers every query with the WCHud mod under its method name. */
    public static void register(WCHudApi api) {
        api.registerState("scoping", WCHudStateProviders::scoping);
        api.registerState("hasAmmo", WCHudStateProviders::hasAmmo);
        api.registerState("reloading", WCHudStateProviders::reloading);
        api.registerState("zoomAvailable", WCHudStateProviders::zoomAvailable);
        api.registerState("attachmentAvailable", WCHudStateProviders::attachmentAvailable);
        api.registerState("aiming", WCHudStateProviders::aiming);
        api.registerParameterizedState("combatState", WCHudStateProviders::combatState);
        api.registerProgress("fireDelayProgress", WCHudStateProviders::fireDelayProgress);
        api.registerProgress("reloadProgress", WCHudStateProviders::reloadProgress);
    }

    public static boolean scoping(WCHudStateContext ctx) {
        // Zoom is looked up through ctx.player(), whereas reloading uses ctx.playerRef(); the two
        // context fields are checked separately.
        return ctx != null && ctx.player() != null && ZoomManager.isZooming(ctx.player());
    }

    public static boolean hasAmmo(WCHudStateContext ctx) {
        if (ctx == null || ctx.itemStack() == null) return false;
        RuntimeItemRef runtimeRef = RuntimeItemIdentity.resolve(ctx.itemStack());
        var ammo = ItemRuntimeEcs.getComponent(runtimeRef, AmmoDataComponent.getComponentType());
        // If the runtime item has no AmmoDataComponent, this reads as no ammo rather than an
        // error.
        return ammo != null && ammo.effectiveAmmo() > 0;
    }

    public static boolean reloading(WCHudStateContext ctx) {
        return ctx != null && ctx.playerRef() != null
                && ReloadManager.isReloading(ctx.playerRef());
    }

    public static boolean zoomAvailable(WCHudStateContext ctx) {
        // Each call rescans the whole attachment container, so zoomAvailable and
        // attachmentAvailable do not share one scan.
        return attachmentFacts(ctx).zoomAvailable();
    }

    public static boolean attachmentAvailable(WCHudStateContext ctx) {
        return attachmentFacts(ctx).attachmentAvailable();
    }

    public static boolean aiming(WCHudStateContext ctx) {
        // Shorthand for the parameterized query with the fixed state id "Aiming".
        return combatState(ctx, "Aiming");
    }

    public static boolean combatState(WCHudStateContext ctx, String stateId) {
        if (ctx == null || ctx.player() == null) return false;
        // Combat states live on the player's entity, not on the held item, so this needs a live
        // entity ref; a missing or invalidated ref gives false.
        Ref<EntityStore> playerRef = PlayerInventoryAccess.getReference(ctx.player());
        if (playerRef == null || !playerRef.isValid()) return false;
        var store = playerRef.getStore();
        var component = store.getComponent(playerRef, CombatStatesComponent.getComponentType());
        return component != null && component.isActive(stateId);
    }

    public static float fireDelayProgress(WCHudStateContext ctx) {
        RuntimeItemRef runtimeRef = runtimeRef(ctx);
        if (runtimeRef == null) return 0f;
        long now = System.currentTimeMillis();
        FireDelayComponent delay = ItemRuntimeEcs.getComponent(runtimeRef, FireDelayComponent.getComponentType());
        if (delay != null && delay.blocksAt(now)) {
            // The duration stored on the component wins; when it is 0 the weapon's configured
            // cooldown is used, which is never below 1 ms, so the division below never divides by
            // zero.
            long duration = delay.durationMs() > 0L ? delay.durationMs() : configuredFireCooldownMs(ctx);
            long remaining = Math.max(0L, delay.readyAtMs() - now);
            // The value counts down from 1 toward 0 as the delay runs out: with a 300 ms duration
            // and readyAtMs 150 ms away it returns 0.5, and once now passes readyAtMs it returns
            // 0.
            return clamp01((float) remaining / (float) duration);
        }
        return 0f;
    }

    public static float reloadProgress(WCHudStateContext ctx) {
        RuntimeItemRef runtimeRef = runtimeRef(ctx);
        if (runtimeRef == null) return 0f;
        long now = System.currentTimeMillis();
        WeaponReloadComponent reload = ItemRuntimeEcs.getComponent(runtimeRef, WeaponReloadComponent.getComponentType());
        // A reload that is inactive or has no positive duration reports 0; otherwise the remaining
        // fraction is returned, for example 500 ms left of 2000 ms gives 0.25.
        if (reload != null && reload.active() && reload.reloadDurationMs() > 0L) {
            long remaining = Math.max(0L, reload.readyAtMs() - now);
            return clamp01((float) remaining / (float) reload.reloadDurationMs());
        }
        return 0f;
    }

    private static RuntimeItemRef runtimeRef(WCHudStateContext ctx) {
        if (ctx == null || ctx.itemStack() == null) return null;
        return RuntimeItemIdentity.resolve(ctx.itemStack());
    }

    private static float clamp01(float value) {
        // NaN or infinite ratios become 0 instead of leaking into the HUD value.
        if (!Float.isFinite(value)) return 0f;
        return Math.max(0f, Math.min(1f, value));
    }

    private static long configuredFireCooldownMs(WCHudStateContext ctx) {
        // Callers must pass a context whose itemStack() is non-null; fireDelayProgress only gets
        // here after runtimeRef has already succeeded on that stack.
        GunSettings settings = WeaponContentApi.getSettings(ctx.itemStack().getItemId());
        WeaponFireSettings fire = settings != null ? settings.fire() : null;
        Double cooldownSeconds = fire != null ? fire.cooldown() : null;
        if (cooldownSeconds != null && cooldownSeconds > 0D) {
            // Seconds are turned into milliseconds and rounded: 0.25 gives 250 ms, while 0.0004
            // rounds to 0 and is raised to 1 ms, the same floor used when no positive cooldown is
            // configured.
            return Math.max(1L, Math.round(cooldownSeconds * 1000D));
        }
        return 1L;
    }

    private static AttachmentFacts attachmentFacts(WCHudStateContext ctx) {
        // Missing context data, no held slot, a weapon with no attachment slot definitions, or a
        // container that cannot be opened all give the all-false result.
        if (ctx == null || ctx.player() == null || ctx.itemStack() == null) return AttachmentFacts.EMPTY;
        GunSettings gunSettings = WeaponContentApi.getSettings(ctx.itemStack().getItemId());
        PlayerInventoryAccess.HeldItemLocation heldSlot = PlayerInventoryAccess.getHeldItemLocation(ctx.player());
        if (heldSlot == null) return AttachmentFacts.EMPTY;
        List<AttachmentContainerAccess.SlotDefinition> slots =
                AttachmentContainerAccess.slotDefinitions(gunSettings);
        if (slots.isEmpty()) return AttachmentFacts.EMPTY;

        ItemStackItemContainer container;
        try {
            // Any exception while opening the held stack's container is treated as having no
            // attachments.
            container = ItemStackItemContainer.getContainer(heldSlot.container(), heldSlot.slot());
        } catch (Exception ignored) {
            return AttachmentFacts.EMPTY;
        }

        boolean zoomAvailable = false;
        boolean attachmentAvailable = false;
        for (AttachmentContainerAccess.AttachedItem installed : AttachmentContainerAccess.attachedItems(container, slots)) {
            // An installed item counts only if it is not broken, is valid for its slot and has a
            // registered attachment with settings; anything else is skipped.
            if (AttachmentDurability.isBroken(installed.stack())) continue;
            if (!AttachmentCompatibility.isValidInstalled(container, slots, installed)) continue;
            AttachmentDefinition attachment = AttachmentRegistry.getAttachment(installed.stack().getItemId());
            if (attachment == null || attachment.settings() == null) continue;
            // attachmentAvailable is true once any usable attachment is found, and zoomAvailable
            // is true once any usable attachment has zoom settings with at least one value.
            attachmentAvailable = true;
            AttachmentZoomSettings zoom = attachment.settings().zoomSettings();
            zoomAvailable = zoomAvailable || (zoom != null && zoom.hasAnyValue());
        }
        return new AttachmentFacts(zoomAvailable, attachmentAvailable);
    }

    /**
     * Result of a single container scan; EMPTY is the shared all-false instance returned on every
     * early exit.
     */
    private record AttachmentFacts(boolean zoomAvailable, boolean attachmentAvailable) {
        private static final AttachmentFacts EMPTY = new AttachmentFacts(false, false);
    }
}
