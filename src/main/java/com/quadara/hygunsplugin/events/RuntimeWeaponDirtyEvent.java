/*
 * Carries the persisted ammo state of a runtime weapon marked dirty, together with the player and
 * weapon context and why it was marked. The player, entity, runtime ref and stack fields are all
 * nullable, so listeners must check each one before use.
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

public record RuntimeWeaponDirtyEvent(
        @Nullable Ref<EntityStore> playerEntityRef,
        @Nullable PlayerRef playerRef,
        @Nullable Player player,
        @Nullable RuntimeItemRef weaponRuntimeRef,
        @Nullable ItemStack weaponStack,
        @Nonnull RuntimeWeaponPersistence.PersistedAmmoState ammoState,
        @Nonnull Reason reason
) implements Event {
    /**
     * Same five constants, in the same order, as RuntimeWeaponPersistedEvent.Reason. The two enums
     * are distinct types, so mapping one to the other needs name() or a switch, not a cast.
     */
    public enum Reason {
        HELD_COMMIT,
        CONTAINER_COMMIT,
        DIRTY_SYNC,
        FORCE_SYNC,
        AMMO_SELECTED
    }
}
