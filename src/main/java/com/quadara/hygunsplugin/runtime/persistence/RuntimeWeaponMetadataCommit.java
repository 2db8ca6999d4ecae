/*
 * Writes a weapon's ammo state onto its item stack and commits it either as the held item through
 * an interaction context or into a container slot. Each commit publishes a dirty event, then
 * writes the ammo with RuntimeWeaponPersistence.writeAmmo and commits the resulting stack. A
 * persisted event follows only when the commit produced a different stack. Every path that returns
 * clears the ammo dirty flag, so the same pending change is not committed twice.
 */
package com.quadara.hygunsplugin.runtime.persistence;

import com.dalvania.core.support.hytale.ItemStackMutationService;
import com.dalvania.core.support.hytale.ItemStackUtils;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.events.RuntimeWeaponDirtyEvent;
import com.quadara.hygunsplugin.events.RuntimeWeaponPersistedEvent;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import javax.annotation.Nonnull;

public final class RuntimeWeaponMetadataCommit {

    /**
     * Reason tag passed with each metadata change made through ItemStackMutationService.
     */
    private static final String REASON_PERSISTENT_AMMO = "HyGuns.PersistentAmmo";

    private RuntimeWeaponMetadataCommit() {
    }

    @Nonnull
    public static ItemStack commitHeldAmmo(
            @Nonnull InteractionContext interactionContext,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ItemStack previousStack,
            @Nonnull ItemStack currentStack,
            @Nonnull AmmoDataComponent ammo
    ) {
        // With no command buffer, or a ref without a Player component, nothing is written or
        // published. The dirty flag is still cleared, so the pending change is dropped and
        // currentStack comes back unchanged.
        if (interactionContext.getCommandBuffer() == null
                || interactionContext.getCommandBuffer().getComponent(ref, Player.getComponentType()) == null) {
            ammo.clearDirty();
            return currentStack;
        }

        // Published before any write, so listeners see the stack as it was. publishDirty returns
        // early when ammo is not dirty, because HELD_COMMIT is not FORCE_SYNC.
        RuntimeWeaponPersistenceEvents.publishDirty(
                ref,
                null,
                null,
                null,
                currentStack,
                ammo,
                RuntimeWeaponDirtyEvent.Reason.HELD_COMMIT
        );

        ItemStack persisted = RuntimeWeaponPersistence.writeAmmo(currentStack, ammo);
        // The stack returned by the held commit, not the one from writeAmmo, becomes the result
        // and the "after" stack in the persisted event.
        persisted = ItemStackMutationService.commitHeldMetadataChange(
                interactionContext,
                ref,
                previousStack,
                persisted,
                REASON_PERSISTENT_AMMO
        );

        // Compared against currentStack, not previousStack, so the event fires only when writing
        // and committing actually altered the stack.
        if (RuntimeWeaponPersistenceEvents.changed(currentStack, persisted)) {
            RuntimeWeaponPersistenceEvents.publishPersisted(
                    ref,
                    null,
                    null,
                    null,
                    currentStack,
                    persisted,
                    ammo,
                    RuntimeWeaponPersistedEvent.Reason.HELD_COMMIT
            );
        }

        // Must stay after publishDirty. Clearing earlier would make ammo.dirty() false there and
        // suppress the dirty event.
        ammo.clearDirty();
        return persisted;
    }

    @Nonnull
    public static ItemStack commitContainerAmmo(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ItemContainer container,
            short slot,
            @Nonnull ItemStack previousStack,
            @Nonnull ItemStack currentStack,
            @Nonnull AmmoDataComponent ammo
    ) {
        // Defaults preserveSignatureStats to true, so this overload always goes through
        // replaceSlotMetadataChange.
        return commitContainerAmmo(ref, container, slot, previousStack, currentStack, ammo, true);
    }

    @Nonnull
    public static ItemStack commitContainerAmmo(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ItemContainer container,
            short slot,
            @Nonnull ItemStack previousStack,
            @Nonnull ItemStack currentStack,
            @Nonnull AmmoDataComponent ammo,
            boolean preserveSignatureStats
    ) {
        RuntimeWeaponPersistenceEvents.publishDirty(
                ref,
                null,
                null,
                null,
                currentStack,
                ammo,
                RuntimeWeaponDirtyEvent.Reason.CONTAINER_COMMIT
        );

        ItemStack persisted = RuntimeWeaponPersistence.writeAmmo(currentStack, ammo);
        // With preserveSignatureStats true, the slot is replaced through ItemStackMutationService
        // with the reason tag. With false, ItemStackUtils.replaceSlotIfChanged is used and no
        // reason tag is passed.
        boolean replaced = preserveSignatureStats
                ? ItemStackMutationService.replaceSlotMetadataChange(
                ref,
                container,
                slot,
                previousStack,
                persisted,
                REASON_PERSISTENT_AMMO
        )
                : ItemStackUtils.replaceSlotIfChanged(container, slot, previousStack, persisted);
        // Both conditions are needed. If the slot was not replaced, no persisted event is sent,
        // yet the written stack is still returned and the dirty flag is still cleared below.
        if (replaced && RuntimeWeaponPersistenceEvents.changed(currentStack, persisted)) {
            RuntimeWeaponPersistenceEvents.publishPersisted(
                    ref,
                    null,
                    null,
                    null,
                    currentStack,
                    persisted,
                    ammo,
                    RuntimeWeaponPersistedEvent.Reason.CONTAINER_COMMIT
            );
        }

        // Runs whether or not the slot replacement succeeded.
        ammo.clearDirty();
        return persisted;
    }
}
