/*
 * Refreshes tooltips across a player's hotbar, utility, storage and backpack sections by
 * publishing invalidation events on the global EventBus, one slot at a time. It returns how many
 * events reported a change. Subscribed handlers do the rewriting; this code only re-reads slots
 * after publishing, so later checks see the written stack. For a weapon slot, embedded attachments
 * are refreshed first, and the weapon event then carries the stack as re-read after those changes.
 */
package com.quadara.hygunsplugin.gameplay.tooltip;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.weapon.WeaponContentApi;
import com.quadara.hygunsplugin.events.AttachmentTooltipInvalidatedEvent;
import com.quadara.hygunsplugin.events.WeaponTooltipInvalidatedEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks a player's inventory and asks for every weapon and attachment tooltip to be refreshed once.
 */
public final class WeaponTooltipInventoryUpdater {
    private WeaponTooltipInventoryUpdater() {
    }

    /**
     * A null player gives 0. The total counts events, not slots: a weapon with one changed
     * embedded attachment and a changed tooltip adds 2.
     */
    public static int updatePlayerWeaponsAndAttachmentsOnce(@Nullable Player player) {
        if (player == null) {
            return 0;
        }
        int changed = 0;
        changed += updateSection(player, PlayerInventoryAccess.getHotbar(player));
        changed += updateSection(player, PlayerInventoryAccess.getUtility(player));
        changed += updateSection(player, PlayerInventoryAccess.getStorage(player));
        changed += updateSection(player, PlayerInventoryAccess.getBackpack(player));
        return changed;
    }

    /**
     * A section the player lacks arrives as null and contributes 0.
     */
    private static int updateSection(@Nonnull Player player, @Nullable ItemContainer container) {
        if (container == null) {
            return 0;
        }
        EventBus bus = EventBus.global();
        int changed = 0;
        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity; slot++) {
            ItemStack stack = container.getItemStack(slot);
            // The attachment and weapon checks are independent. The stack is re-read after a
            // changed attachment event, so the weapon check sees the rewritten item.
            if (isAttachment(stack)) {
                AttachmentTooltipInvalidatedEvent attachmentEvent = AttachmentTooltipInvalidatedEvent.slot(
                        player.getReference(),
                        container,
                        slot,
                        AttachmentTooltipInvalidatedEvent.Reason.INVENTORY_TOOLTIP_REFRESH);
                bus.publish(attachmentEvent);
                if (attachmentEvent.changed()) {
                    stack = container.getItemStack(slot);
                    changed++;
                }
            }
            if (isWeapon(stack)) {
                changed += updateEmbeddedAttachments(player, container, slot);
                stack = container.getItemStack(slot);
                // Before and after are the same stack with no interaction context, so the handler
                // writes only if the rebuilt tooltip differs. The null argument leaves ammo data
                // absent.
                WeaponTooltipInvalidatedEvent tooltipEvent = WeaponTooltipInvalidatedEvent.slot(
                        player.getReference(),
                        null,
                        container,
                        slot,
                        stack,
                        stack,
                        null,
                        true,
                        WeaponTooltipInvalidatedEvent.Reason.INVENTORY_TOOLTIP_REFRESH);
                bus.publish(tooltipEvent);
                if (tooltipEvent.changed()) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Each changed embedded event replaces the parent stack. The attachment container is therefore
     * fetched again before reading further slots, and the loop stops if it can no longer be
     * obtained; changes already counted are kept.
     */
    private static int updateEmbeddedAttachments(
            @Nonnull Player player,
            @Nonnull ItemContainer parentContainer,
            short slot) {
        ItemStack parentStack = parentContainer.getItemStack(slot);
        if (ItemStack.isEmpty(parentStack)) {
            return 0;
        }
        ItemStackItemContainer attachmentContainer;
        try {
            attachmentContainer = ItemStackItemContainer.getContainer(parentContainer, slot);
        } catch (Exception ignored) {
            return 0;
        }
        if (attachmentContainer == null) {
            return 0;
        }
        EventBus bus = EventBus.global();
        int changed = 0;
        short capacity = attachmentContainer.getCapacity();
        for (short attachmentSlot = 0; attachmentSlot < capacity; attachmentSlot++) {
            if (!isAttachment(attachmentContainer.getItemStack(attachmentSlot))) {
                continue;
            }
            AttachmentTooltipInvalidatedEvent attachmentEvent = AttachmentTooltipInvalidatedEvent.embedded(
                    player.getReference(),
                    parentContainer,
                    slot,
                    attachmentSlot,
                    AttachmentTooltipInvalidatedEvent.Reason.INVENTORY_TOOLTIP_REFRESH);
            bus.publish(attachmentEvent);
            if (attachmentEvent.changed()) {
                changed++;
                try {
                    attachmentContainer = ItemStackItemContainer.getContainer(parentContainer, slot);
                } catch (Exception ignored) {
                    break;
                }
                if (attachmentContainer == null) {
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Weapons are recognised by a settings lookup on the original item id from
     * `ItemStateIdResolver`, whereas attachments use the raw item id.
     */
    private static boolean isWeapon(@Nullable ItemStack stack) {
        return !ItemStack.isEmpty(stack)
                && WeaponContentApi.getSettings(ItemStateIdResolver.originalItemId(stack)) != null;
    }

    private static boolean isAttachment(@Nullable ItemStack stack) {
        return !ItemStack.isEmpty(stack) && AttachmentRegistry.isAttachment(stack.getItemId());
    }
}
