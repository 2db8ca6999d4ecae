/*
 * Builds weapon dirty and persisted events and publishes them on the global EventBus, each
 * carrying a snapshot of the ammo component. When no runtime item ref is passed in, one is
 * resolved from the relevant stack. changed gives callers the test for whether a commit altered a
 * stack, which decides whether a persisted event is sent.
 */
package com.quadara.hygunsplugin.runtime.persistence;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.events.RuntimeWeaponDirtyEvent;
import com.quadara.hygunsplugin.events.RuntimeWeaponPersistedEvent;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class RuntimeWeaponPersistenceEvents {

    private RuntimeWeaponPersistenceEvents() {
    }

    public static void publishDirty(
            @Nullable Ref<EntityStore> playerEntityRef,
            @Nullable PlayerRef playerRef,
            @Nullable Player player,
            @Nullable RuntimeItemRef runtimeRef,
            @Nullable ItemStack stack,
            @Nonnull AmmoDataComponent ammo,
            @Nonnull RuntimeWeaponDirtyEvent.Reason reason
    ) {
        // Clean ammo is skipped unless the reason is FORCE_SYNC. For example, clean ammo with
        // HELD_COMMIT publishes nothing, while clean ammo with FORCE_SYNC still publishes.
        if (!ammo.dirty() && reason != RuntimeWeaponDirtyEvent.Reason.FORCE_SYNC) {
            return;
        }

        // An explicit runtimeRef takes precedence. Otherwise the ref is resolved from stack, which
        // may be null here.
        RuntimeItemRef resolvedRef = runtimeRef != null ? runtimeRef : RuntimeItemIdentity.resolve(stack);
        EventBus.global().publish(new RuntimeWeaponDirtyEvent(
                playerEntityRef,
                playerRef,
                player,
                resolvedRef,
                stack,
                RuntimeWeaponPersistence.snapshot(ammo),
                reason
        ));
    }

    public static void publishPersisted(
            @Nullable Ref<EntityStore> playerEntityRef,
            @Nullable PlayerRef playerRef,
            @Nullable Player player,
            @Nullable RuntimeItemRef runtimeRef,
            @Nonnull ItemStack before,
            @Nonnull ItemStack after,
            @Nonnull AmmoDataComponent ammo,
            @Nonnull RuntimeWeaponPersistedEvent.Reason reason
    ) {
        // Resolved from the after stack, so the event identifies the item as committed rather than
        // as it was before.
        RuntimeItemRef resolvedRef = runtimeRef != null ? runtimeRef : RuntimeItemIdentity.resolve(after);
        EventBus.global().publish(new RuntimeWeaponPersistedEvent(
                playerEntityRef,
                playerRef,
                player,
                resolvedRef,
                before,
                after,
                RuntimeWeaponPersistence.snapshot(ammo),
                reason
        ));
    }

    /**
     * A shared reference, including both being null, counts as unchanged. A null before with a
     * non-null after counts as changed. Otherwise the result falls back to equals: two distinct
     * but equal stacks give false.
     */
    public static boolean changed(@Nullable ItemStack before, @Nullable ItemStack after) {
        return before != after && (before == null || !before.equals(after));
    }
}
