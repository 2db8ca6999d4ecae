/*
 * Recomputes the held weapon's magazine capacity after attachment modifiers change. It checks the
 * player ref, entity, Player component and held stack, then ensures the stack carries ammo state
 * sized to the base gun settings. Next it resolves effective settings against the given attachment
 * container and sets the new maximum. Rounds above the maximum are trimmed and handed back to the
 * ammo container. Finally it commits the stack and ammo data into the held slot and publishes an
 * ammo HUD refresh on the global bus.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.support.text.ValueUtils;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.events.AmmoHudInvalidatedEvent;
import com.quadara.hygunsplugin.gameplay.ammo.AmmoService;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponMetadataCommit;

import javax.annotation.Nonnull;

/**
 * Applies attachment-adjusted ammunition capacity to the weapon currently held by a player.
 *
 * <p>Loaded rounds above the new capacity are returned to the player's ammo container, or dropped
 * when they do not fit.
 */
public final class WeaponAmmoCapacityNormalizer {

    private WeaponAmmoCapacityNormalizer() {
    }

    /**
     * The attachment container comes from the caller and is what effective settings are resolved
     * against. Each early return leaves the weapon untouched and publishes nothing.
     */
    public static void normalizeHeldWeapon(
            @Nonnull PlayerRef playerRef,
            @Nonnull ItemStackItemContainer attachmentContainer
    ) {
        if (!playerRef.isValid()) {
            return;
        }

        Ref<EntityStore> playerEntityRef = playerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) {
            return;
        }

        Store<EntityStore> entityStore = playerEntityRef.getStore();
        Player player = entityStore.getComponent(playerEntityRef, Player.getComponentType());
        PlayerInventoryAccess.HeldItemLocation heldItemLocation = PlayerInventoryAccess.getHeldItemLocation(player);
        if (player == null || heldItemLocation == null) {
            return;
        }

        ItemStack heldStack = heldItemLocation.stack();
        if (heldStack == null || heldStack.isEmpty()) {
            return;
        }

        GunSettings baseSettings = GunRegistry.getSettings(heldStack.getItemId());
        // May return a different stack than heldStack. Both are passed to the commit below so it
        // can replace the original slot contents.
        RuntimeWeaponStateAccess.AmmoState ammoState = RuntimeWeaponStateAccess.ensureAmmoForInteraction(
                heldStack,
                RuntimeWeaponStateAccess.resolveMaxAmmo(baseSettings)
        );
        ItemStack currentStack = ammoState.stack();
        AmmoDataComponent ammoData = ammoState.ammo();

        GunSettings effectiveSettings = WeaponEffectiveSettingsResolver.resolve(
                baseSettings,
                ammoData,
                attachmentContainer,
                null
        );
        int effectiveMaxAmmo = RuntimeWeaponStateAccess.resolveMaxAmmo(effectiveSettings);

        // Mutates ammoData in place before the commit, so the commit writes the new maximum and
        // any trimmed ammo count.
        applyCapacity(player, playerEntityRef, ammoData, effectiveMaxAmmo);

        RuntimeWeaponMetadataCommit.commitContainerAmmo(
                playerEntityRef,
                heldItemLocation.container(),
                heldItemLocation.slot(),
                heldStack,
                currentStack,
                ammoData
        );

        // The HUD event carries currentStack, the stack produced by ensureAmmoForInteraction.
        EventBus.global().publish(new AmmoHudInvalidatedEvent(
                null,
                playerEntityRef,
                playerRef,
                player,
                currentStack,
                false,
                AmmoHudInvalidatedEvent.Reason.AMMO_CAPACITY_CHANGED
        ));
    }

    private static void applyCapacity(
            @Nonnull Player player,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull AmmoDataComponent ammoData,
            int effectiveMaxAmmo
    ) {
        // Capacity never drops below 1, so attachments resolving to 0 or a negative maximum still
        // leave room for one round. For example, with 30 loaded and an effective maximum of 20,
        // overflow is 10, ten rounds go back, and ammo becomes 20.
        int capacity = Math.max(1, effectiveMaxAmmo);
        ammoData.setMaxAmmo(capacity);

        int overflow = ammoData.ammo() - capacity;
        // The maximum is always updated. Ammo count and the dirty flag change only when loaded
        // rounds exceed the new capacity.
        if (overflow <= 0) {
            return;
        }

        // The magazine is trimmed to capacity even when returnOverflowAmmo hands nothing back.
        returnOverflowAmmo(player, playerEntityRef, ammoData, overflow);
        ammoData.setAmmo(capacity);
        ammoData.markDirty();
    }

    private static void returnOverflowAmmo(
            @Nonnull Player player,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull AmmoDataComponent ammoData,
            int overflow
    ) {
        // A blank loaded-ammo id counts as none, so no item can be created for the overflow.
        String ammoItemId = ValueUtils.Checks.nonBlankOrNull(ammoData.loadedAmmoItemId());
        if (ammoItemId == null) {
            return;
        }

        CombinedItemContainer ammoContainer = AmmoService.getAmmoContainer(player);
        if (ammoContainer == null) {
            return;
        }

        Store<EntityStore> entityStore = playerEntityRef.getStore();
        // The overflow becomes a single stack of the loaded ammo item. addOrDropItemStack places
        // what fits in the ammo container and drops the rest.
        ItemStack overflowAmmo = new ItemStack(ammoItemId).withQuantity(overflow);
        SimpleItemContainer.addOrDropItemStack(entityStore, playerEntityRef, ammoContainer, overflowAmmo);
    }
}
