/*
 * Carries a weapon stack before and after its ammo state was written, along with the optional
 * player and runtime references and the reason for the write. Unlike the dirty event, both stacks
 * are required, while every player-side field may be null.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record RuntimeWeaponPersistedEvent(
        @Nullable Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nullable Player player,
        @Nullable RuntimeItemRef weaponRuntimeRef,
        @Nonnull ItemStack weaponBefore,
        @Nonnull ItemStack weaponAfter,
        @Nonnull RuntimeWeaponPersistence.PersistedAmmoState ammoState,
        @Nonnull Reason reason
) implements Event {
    /**
     * Mirrors RuntimeWeaponDirtyEvent.Reason constant for constant, so a dirty reason can be
     * matched to a persisted one by name.
     */
    public enum Reason {
        HELD_COMMIT,
        CONTAINER_COMMIT,
        DIRTY_SYNC,
        FORCE_SYNC,
        AMMO_SELECTED
    }
}
