/*
 * Decides whether a reload may start and, if so, what it loads and how long it takes. resolve
 * handles players; a context without a player goes to resolveNpc, which asks an NPC resolver for
 * the ammo id and checks no inventory. Both paths resolve the effective settings twice, once to
 * get max ammo for ensureAmmoForReloadApply and again with the loaded ammo data. Both write the
 * recomputed max into the ammo component before checking it. The Result carries either a failure
 * reason or the ammo id, icon, amount per interaction and duration in milliseconds. The ammo
 * component can therefore be changed even when the result is a failure.
 */
package com.quadara.hygunsplugin.gameplay.reload;

import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.support.text.ValueUtils;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.content.ammo.AmmoDefinition;
import com.quadara.hygunsplugin.content.registry.AmmoRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;
import com.quadara.hygunsplugin.content.settings.WeaponReloadSettings;
import com.quadara.hygunsplugin.content.weapon.WeaponContentApi;
import com.quadara.hygunsplugin.events.WeaponReloadFailedEvent;
import com.quadara.hygunsplugin.gameplay.ammo.AmmoService;
import com.quadara.hygunsplugin.gameplay.ammo.NpcAmmoResolver;
import com.quadara.hygunsplugin.gameplay.attachments.WeaponEffectiveSettingsResolver;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.support.interaction.WeaponInteractionContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves whether a reload start request is currently valid.
 */
public final class ReloadEligibility {
    /**
     * PLAYER_INVENTORY is set by the player path, which requires ammo to be counted in the
     * player's container. NPC_INFINITE is set by the NPC path, which counts no ammo at all.
     */
    public enum Source {
        PLAYER_INVENTORY,
        NPC_INFINITE
    }

    private ReloadEligibility() {
    }

    /**
     * The order of checks decides which fields a failure carries. The context failures return
     * before the weapon is looked up, so they hold no stack, settings or ammo. ALREADY_RELOADING
     * is checked before ensureAmmoForReloadApply, so it carries no ammo data.
     */
    @Nonnull
    public static Result resolve(
        @Nonnull WeaponInteractionContext weaponContext,
        @Nullable GunSettings interactionOverrides
    ) {
        if (weaponContext.player() == null) {
            return resolveNpc(weaponContext, interactionOverrides);
        }

        if (PlayerInventoryAccess.getReference(weaponContext.player()) == null) {
            return Result.failed(WeaponReloadFailedEvent.Reason.INVALID_CONTEXT);
        }

        PlayerRef playerRef = weaponContext.playerRef();
        if (playerRef == null) {
            return Result.failed(WeaponReloadFailedEvent.Reason.NO_PLAYER_REF);
        }

        // The tracked held weapon gives the item id for the base settings. This first resolve,
        // without ammo data, only supplies the max ammo that ensureAmmoForReloadApply needs.
        ItemStack itemStack = weaponContext.ensureTrackedHeldWeapon();

        GunSettings baseSettings = WeaponContentApi.getSettings(itemStack.getItemId());
        GunSettings effectiveSettings = WeaponEffectiveSettingsResolver.resolve(
            weaponContext.interactionContext(),
            baseSettings,
            interactionOverrides
        );
        WeaponAmmoSettings weaponAmmo = effectiveSettings != null
            ? effectiveSettings.ammo()
            : null;
        int maxAmmo = RuntimeWeaponStateAccess.resolveMaxAmmo(weaponAmmo);

        // An active reload is rejected before the ammo data is ensured or changed.
        if (ReloadManager.isReloading(playerRef)) {
            return Result.failed(
                itemStack,
                effectiveSettings,
                null,
                WeaponReloadFailedEvent.Reason.ALREADY_RELOADING
            );
        }

        RuntimeWeaponStateAccess.AmmoState ensured = weaponContext.ensureAmmoForReloadApply(maxAmmo);
        // The stack is read again from the context, because ensuring ammo data can change which
        // stack the context holds.
        itemStack = weaponContext.itemStack();
        AmmoDataComponent ammo = ensured.ammo();
        // Resolved again with the ammo data, so the loaded ammo's modifiers count as well.
        effectiveSettings = WeaponEffectiveSettingsResolver.resolve(
            weaponContext.interactionContext(), baseSettings, ammo, interactionOverrides);
        weaponAmmo = effectiveSettings != null ? effectiveSettings.ammo() : null;
        // Max ammo is recomputed, since modifiers from the loaded ammo can change capacity.
        maxAmmo = RuntimeWeaponStateAccess.resolveMaxAmmo(weaponAmmo);
        WeaponReloadSettings reloadSettings = weaponAmmo != null
            ? weaponAmmo.reload()
            : null;
        // With no amount configured, the default is a full magazine at the recomputed max ammo.
        int reloadAmount = reloadSettings != null && reloadSettings.amount() != null
            ? reloadSettings.amount()
            : maxAmmo;
        // With no reload time configured, the default is 1.5 seconds.
        double reloadTime = reloadSettings != null && reloadSettings.time() != null
            ? reloadSettings.time()
            : 1.5;
        // The new max is written before the full check. Example: the magazine holds 30 and an ammo
        // modifier lowers the max to 20. The max becomes 20 and the check below reports AMMO_FULL.
        ammo.setMaxAmmo(maxAmmo);

        if (!ammo.initialized()) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.AMMO_NOT_INITIALIZED);
        }
        // Equal counts as full. For example, 30 of 30 fails with AMMO_FULL.
        if (ammo.ammo() >= ammo.maxAmmo()) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.AMMO_FULL);
        }

        CombinedItemContainer combined = AmmoService.getAmmoContainer(weaponContext.player());
        if (combined == null) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.NO_AMMO_CONTAINER);
        }

        // An explicit item id in the weapon settings wins. Otherwise the preferred id is picked
        // from the ammo data and the container.
        String ammoItemId = resolveAmmoItemId(ammo, weaponAmmo, combined);
        if (ammoItemId == null) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.NO_AMMO_TYPE);
        }

        // Only the chosen ammo id is counted. Other compatible ammo in the container does not make
        // this check pass.
        int inventoryAmmo = AmmoService.countAmmo(combined, ammoItemId);
        if (inventoryAmmo <= 0) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.NO_AMMO_IN_INVENTORY);
        }

        // An amount of zero or less means a full magazine. For example, amount 0 with max 30 gives
        // 30. The amount is not capped here by the ammo in inventory or by how many rounds are
        // missing.
        int reloadPerInteraction = reloadAmount <= 0 ? ammo.maxAmmo() : reloadAmount;

        return Result.allowed(
            itemStack,
            effectiveSettings,
            ammo,
            ammoItemId,
            resolveAmmoIcon(AmmoRegistry.getAmmo(ammoItemId)),
            reloadPerInteraction,
            Math.max(0L, Math.round(reloadTime * 1000.0)),
            Source.PLAYER_INVENTORY
        );
    }

    /**
     * Follows the player path, but without the player checks, the already-reloading check, the
     * container lookup and the inventory count.
     */
    @Nonnull
    private static Result resolveNpc(
        @Nonnull WeaponInteractionContext weaponContext,
        @Nullable GunSettings interactionOverrides
    ) {
        ItemStack itemStack = weaponContext.ensureTrackedHeldWeapon();
        GunSettings baseSettings = WeaponContentApi.getSettings(itemStack.getItemId());
        GunSettings effectiveSettings = WeaponEffectiveSettingsResolver.resolve(
            weaponContext.interactionContext(),
            baseSettings,
            interactionOverrides
        );
        WeaponAmmoSettings weaponAmmo = effectiveSettings != null
            ? effectiveSettings.ammo()
            : null;
        int maxAmmo = RuntimeWeaponStateAccess.resolveMaxAmmo(weaponAmmo);

        RuntimeWeaponStateAccess.AmmoState ensured = weaponContext.ensureAmmoForReloadApply(maxAmmo);
        itemStack = weaponContext.itemStack();
        AmmoDataComponent ammo = ensured.ammo();
        effectiveSettings = WeaponEffectiveSettingsResolver.resolve(
            weaponContext.interactionContext(), baseSettings, ammo, interactionOverrides);
        weaponAmmo = effectiveSettings != null ? effectiveSettings.ammo() : null;
        maxAmmo = RuntimeWeaponStateAccess.resolveMaxAmmo(weaponAmmo);
        WeaponReloadSettings reloadSettings = weaponAmmo != null
            ? weaponAmmo.reload()
            : null;
        int reloadAmount = reloadSettings != null && reloadSettings.amount() != null
            ? reloadSettings.amount()
            : maxAmmo;
        double reloadTime = reloadSettings != null && reloadSettings.time() != null
            ? reloadSettings.time()
            : 1.5;
        ammo.setMaxAmmo(maxAmmo);

        if (!ammo.initialized()) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.AMMO_NOT_INITIALIZED);
        }
        if (ammo.ammo() >= ammo.maxAmmo()) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.AMMO_FULL);
        }

        // The ammo id comes from the NPC's own entity and the weapon's ammo settings. No count
        // check follows, so any id that is found allows the reload.
        String ammoItemId = NpcAmmoResolver.resolveAmmoItemId(
            weaponContext.ref(),
            weaponContext.commandBuffer(),
            weaponAmmo
        );
        if (ammoItemId == null) {
            return Result.failed(itemStack, effectiveSettings, ammo, WeaponReloadFailedEvent.Reason.NO_AMMO_TYPE);
        }

        int reloadPerInteraction = reloadAmount <= 0 ? ammo.maxAmmo() : reloadAmount;
        return Result.allowed(
            itemStack,
            effectiveSettings,
            ammo,
            ammoItemId,
            resolveAmmoIcon(AmmoRegistry.getAmmo(ammoItemId)),
            reloadPerInteraction,
            Math.max(0L, Math.round(reloadTime * 1000.0)),
            Source.NPC_INFINITE
        );
    }

    /**
     * A missing definition, missing settings or a blank icon all give null.
     */
    @Nullable
    private static String resolveAmmoIcon(@Nullable AmmoDefinition ammoDefinition) {
        if (ammoDefinition == null || ammoDefinition.settings() == null) {
            return null;
        }
        return ValueUtils.Checks.nonBlankOrNull(ammoDefinition.settings().icon());
    }

    /**
     * Returns null when the weapon has no ammo settings. A blank itemId counts as absent and falls
     * through to the preferred-ammo lookup.
     */
    @Nullable
    private static String resolveAmmoItemId(
        @Nonnull AmmoDataComponent ammo,
        @Nullable WeaponAmmoSettings weaponAmmo,
        @Nonnull CombinedItemContainer combined
    ) {
        if (weaponAmmo == null) {
            return null;
        }

        String exactItemId = ValueUtils.Checks.nonBlankOrNull(weaponAmmo.itemId());
        if (exactItemId != null) {
            return exactItemId;
        }

        return AmmoService.resolvePreferredAmmoItemId(ammo, weaponAmmo, combined);
    }

    /**
     * When allowed is true, failureReason is null and ammoItemId is set. Failed results always
     * have an amount of 0, a duration of 0 and source PLAYER_INVENTORY, so read allowed before
     * using the other fields.
     */
    public record Result(
        boolean allowed,
        @Nullable ItemStack weaponStack,
        @Nullable GunSettings effectiveSettings,
        @Nullable AmmoDataComponent ammoData,
        @Nullable String ammoItemId,
        @Nullable String ammoIcon,
        int reloadAmount,
        long reloadDurationMs,
        @Nonnull Source source,
        @Nullable WeaponReloadFailedEvent.Reason failureReason
    ) {
        @Nonnull
        private static Result failed(@Nonnull WeaponReloadFailedEvent.Reason reason) {
            // Used for context failures found before any weapon data exists.
            return failed(null, null, null, reason);
        }

        @Nonnull
        private static Result failed(
            @Nullable ItemStack weaponStack,
            @Nullable GunSettings effectiveSettings,
            @Nullable AmmoDataComponent ammoData,
            @Nonnull WeaponReloadFailedEvent.Reason reason
        ) {
            return new Result(false, weaponStack, effectiveSettings, ammoData, null, null, 0, 0L, Source.PLAYER_INVENTORY, reason);
        }

        @Nonnull
        private static Result allowed(
            @Nonnull ItemStack weaponStack,
            @Nullable GunSettings effectiveSettings,
            @Nonnull AmmoDataComponent ammoData,
            @Nonnull String ammoItemId,
            @Nullable String ammoIcon,
            int reloadAmount,
            long reloadDurationMs,
            @Nonnull Source source
        ) {
            // The amount and duration are clamped to non-negative values a second time, so values
            // passed straight to this method cannot go below zero either.
            return new Result(
                true,
                weaponStack,
                effectiveSettings,
                ammoData,
                ammoItemId,
                ammoIcon,
                Math.max(0, reloadAmount),
                Math.max(0L, reloadDurationMs),
                source,
                null
            );
        }
    }
}
