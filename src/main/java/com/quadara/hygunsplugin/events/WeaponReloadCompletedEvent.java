/*
 * Reports a finished reload: the runtime weapon ref, its ammo data, the ammo item id used and how
 * many rounds were loaded, with an optional player and stack.
 */
package com.quadara.hygunsplugin.events;

import com.dalvania.core.events.Event;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record WeaponReloadCompletedEvent(
        @Nullable PlayerRef playerRef,
        @Nullable Player player,
        @Nullable ItemStack weaponStack,
        @Nonnull RuntimeItemRef weaponRuntimeRef,
        @Nonnull AmmoDataComponent ammoData,
        @Nonnull String ammoItemId,
        int loadedAmmo
) implements Event {
    public WeaponReloadCompletedEvent {
        // Negative counts are floored at zero, so -3 is stored as 0 while 12 stays 12.
        loadedAmmo = Math.max(0, loadedAmmo);
    }
}
