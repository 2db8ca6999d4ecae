/*
 * Wires the attachment lifecycle reactions onto an event bus, all in the MUTATION phase at NORMAL
 * priority. A container change that affects weapon settings is republished as a
 * modifiers-invalidated event, and that event in turn triggers ammo capacity normalization.
 * Closing the container reapplies the weapon's attachment visual state and announces a tooltip
 * refresh. Each weapon shot wears the installed attachments and commits the worn stack to the held
 * weapon. It then publishes one durability event per change and a broken event for each break,
 * feeding updated stacks back into the fired event so later subscribers see them.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.events.AttachmentBrokenEvent;
import com.quadara.hygunsplugin.events.AttachmentContainerChangedEvent;
import com.quadara.hygunsplugin.events.AttachmentContainerClosedEvent;
import com.quadara.hygunsplugin.events.AttachmentDurabilityChangedEvent;
import com.quadara.hygunsplugin.events.AttachmentModifiersInvalidatedEvent;
import com.quadara.hygunsplugin.events.WeaponFiredEvent;
import com.quadara.hygunsplugin.events.WeaponTooltipInvalidatedEvent;
import com.quadara.hygunsplugin.gameplay.durability.ItemDurability;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponMetadataCommit;

import javax.annotation.Nonnull;

/** Internal event-bus subscribers for attachment lifecycle Hytale callback adapters. */
public final class AttachmentLifecycleEventHandlers {

    private AttachmentLifecycleEventHandlers() {}

    /**
     * The first and fourth handlers capture the given bus, so their follow-up events go to that
     * same bus. applyVisualStateOnClose publishes on EventBus.global() instead.
     */
    public static void register(@Nonnull EventBus eventBus) {
        eventBus.subscribe(
                AttachmentContainerChangedEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "AttachmentLifecycleEventHandlers.invalidateModifiers",
                event -> invalidateModifiers(eventBus, event)
        );
        eventBus.subscribe(
                AttachmentModifiersInvalidatedEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "AttachmentLifecycleEventHandlers.normalizeAmmoCapacity",
                AttachmentLifecycleEventHandlers::normalizeAmmoCapacity
        );
        eventBus.subscribe(
                AttachmentContainerClosedEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "AttachmentLifecycleEventHandlers.applyVisualStateOnClose",
                AttachmentLifecycleEventHandlers::applyVisualStateOnClose
        );
        eventBus.subscribe(
                WeaponFiredEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "AttachmentLifecycleEventHandlers.damageAttachmentsAfterWeaponFired",
                event -> damageAttachmentsAfterWeaponFired(eventBus, event)
        );
    }

    private static void invalidateModifiers(
            @Nonnull EventBus eventBus,
            @Nonnull AttachmentContainerChangedEvent event
    ) {
        // Changes not flagged as affecting weapon settings stop here with no follow-up event, so
        // capacity is not renormalized for them.
        if (!event.affectsWeaponSettings()) {
            return;
        }

        // Passes along the same player, container and slots, so normalizeAmmoCapacity recomputes
        // capacity from the container that changed.
        eventBus.publish(new AttachmentModifiersInvalidatedEvent(
                event.playerRef(),
                event.attachmentContainer(),
                event.slots(),
                AttachmentModifiersInvalidatedEvent.Reason.ATTACHMENT_CONTAINER_CHANGED
        ));
    }

    private static void normalizeAmmoCapacity(@Nonnull AttachmentModifiersInvalidatedEvent event) {
        // Runs for every invalidation event, whatever its reason.
        WeaponAmmoCapacityNormalizer.normalizeHeldWeapon(event.playerRef(), event.attachmentContainer());
    }

    private static void applyVisualStateOnClose(@Nonnull AttachmentContainerClosedEvent event) {
        PlayerRef playerRef = event.playerRef();
        // A disconnected or stale player ends the handler silently, as does an invalid entity
        // reference below.
        if (!playerRef.isValid()) {
            return;
        }

        Ref<EntityStore> playerEntityRef = playerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) {
            return;
        }

        Player player = playerEntityRef.getStore().getComponent(playerEntityRef, Player.getComponentType());
        PlayerInventoryAccess.HeldItemLocation heldItemLocation = PlayerInventoryAccess.getHeldItemLocation(player);
        if (heldItemLocation == null) {
            return;
        }

        // apply returns the weapon stack with attachment visuals applied. Both the original and
        // updated stacks go into the tooltip event so listeners can compare them.
        ItemStack updatedWeaponStack = WeaponAttachmentVisualStateApplier.apply(
                heldItemLocation.container(),
                heldItemLocation.slot(),
                heldItemLocation.stack()
        );
        EventBus.global().publish(WeaponTooltipInvalidatedEvent.slot(
                playerEntityRef,
                playerRef,
                heldItemLocation.container(),
                heldItemLocation.slot(),
                heldItemLocation.stack(),
                updatedWeaponStack,
                null,
                true,
                WeaponTooltipInvalidatedEvent.Reason.ATTACHMENT_CONTAINER_CLOSED
        ));
    }

    private static void damageAttachmentsAfterWeaponFired(
            @Nonnull EventBus eventBus,
            @Nonnull WeaponFiredEvent event
    ) {
        // The flag is passed through rather than skipping the call, so damageInstalledAttachments
        // still runs and its result is compared below.
        boolean shouldLoseDurability = ItemDurability.shouldConsumeDurability(
                event.commandBuffer(),
                event.playerEntityRef()
        );
        AttachmentDurability.DamageResult damageResult = AttachmentDurability.damageInstalledAttachments(
                event.weaponAfter(),
                shouldLoseDurability
        );

        // When no durability changed and the stack is identical, nothing is committed and no
        // events are published.
        if (damageResult.durabilityChanges().isEmpty() && damageResult.stack().equals(event.weaponAfter())) {
            return;
        }

        // setWeaponAfter makes the committed stack visible to later WeaponFiredEvent subscribers.
        ItemStack updatedWeapon = RuntimeWeaponMetadataCommit.commitHeldAmmo(
                event.interactionContext(),
                event.playerEntityRef(),
                event.weaponAfter(),
                damageResult.stack(),
                event.ammoData()
        );
        event.setWeaponAfter(updatedWeapon);
        if (damageResult.brokeAttachment()) {
            // On a break, the tooltip event receives weaponBefore and the committed stack. After
            // publishing, weaponAfter is read back because tooltip subscribers may replace it, and
            // that result becomes the fired event's weapon.
            WeaponTooltipInvalidatedEvent tooltipEvent = new WeaponTooltipInvalidatedEvent(
                    event.interactionContext(),
                    event.commandBuffer(),
                    event.playerEntityRef(),
                    event.playerRef(),
                    event.weaponBefore(),
                    updatedWeapon,
                    event.ammoData(),
                    WeaponTooltipInvalidatedEvent.Reason.ATTACHMENT_BROKEN
            );
            eventBus.publish(tooltipEvent);
            updatedWeapon = tooltipEvent.weaponAfter();
            event.setWeaponAfter(updatedWeapon);
        }

        // Durability events carry the final weapon stack, including any tooltip changes made
        // above.
        publishAttachmentDurabilityEvents(eventBus, event, updatedWeapon, damageResult);
    }

    private static void publishAttachmentDurabilityEvents(
            @Nonnull EventBus eventBus,
            @Nonnull WeaponFiredEvent event,
            @Nonnull ItemStack updatedWeapon,
            @Nonnull AttachmentDurability.DamageResult damageResult
    ) {
        // Publishes one changed event per durability change. A broken event, built from that
        // changed event, follows immediately only for changes that broke the attachment.
        for (AttachmentDurability.DurabilityChange durabilityChange : damageResult.durabilityChanges()) {
            AttachmentDurabilityChangedEvent durabilityChanged = new AttachmentDurabilityChangedEvent(
                    event.interactionContext(),
                    event.commandBuffer(),
                    event.playerEntityRef(),
                    event.playerRef(),
                    event.weaponBefore(),
                    updatedWeapon,
                    durabilityChange.slot(),
                    durabilityChange.attachment(),
                    durabilityChange.previousStack(),
                    durabilityChange.updatedStack()
            );
            eventBus.publish(durabilityChanged);
            if (durabilityChange.broke()) {
                eventBus.publish(AttachmentBrokenEvent.from(durabilityChanged));
            }
        }
    }
}
