/*
 * Opens the attachment editor for the weapon the player is holding. firstRun checks for a player
 * with both Player and PlayerRef components and a non-empty held item. It then resolves the slot
 * definitions from the gun settings and gets or creates the item's attachment container. Next it
 * installs the per-slot placement filters and publishes an AttachmentModifiersInvalidatedEvent
 * with the opened reason. Last, it wraps the container in a window whose close publishes
 * AttachmentContainerClosedEvent and opens AttachmentInventoryPage around that window. Every early
 * exit marks the interaction failed, and only a page that actually opened finishes it.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterActionType;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.content.registry.AttachmentTypeRegistry;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.events.AttachmentContainerClosedEvent;
import com.quadara.hygunsplugin.events.AttachmentModifiersInvalidatedEvent;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentCompatibility;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerWindow;
import com.quadara.hygunsplugin.ui.pages.AttachmentInventoryPage;

import java.util.List;

import javax.annotation.Nonnull;

public class OpenAttachmentsInteraction extends SimpleInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("OpenAttachments");
    /**
     * The builder extends SimpleInstantInteraction.CODEC with no extra keys, so every input comes
     * from the interaction context.
     */
    public static final BuilderCodec<OpenAttachmentsInteraction> CODEC = InteractionChain.of(
                    OpenAttachmentsInteraction.class,
                    OpenAttachmentsInteraction::new,
                    BuilderCodec.builder(
                            OpenAttachmentsInteraction.class,
                            OpenAttachmentsInteraction::new,
                            SimpleInstantInteraction.CODEC))
            .documentation("Opens the held weapon attachment container and applies per-slot attachment type filters.")
            .build();

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        // Declares the server as the data source, since the container, the events and the page are
        // all handled through server-side calls.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        if (commandBuffer == null || ref == null) {
            InteractionStateSupport.fail(context);
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        ItemStack heldItem = context.getHeldItem();
        // Both player components are needed: Player provides the page manager, and PlayerRef is
        // passed to the events and the page.
        if (player == null || playerRef == null || ItemStack.isEmpty(heldItem)) {
            InteractionStateSupport.fail(context);
            return;
        }

        GunSettings settings = GunRegistry.getSettings(heldItem.getItemId());
        List<AttachmentContainerAccess.SlotDefinition> slots = AttachmentContainerAccess.slotDefinitions(settings);
        // A held item with no attachment slots has nothing to edit, so the interaction fails
        // before any container is created.
        if (slots.isEmpty()) {
            InteractionStateSupport.fail(context);
            return;
        }

        // The ensure accessor, unlike the get accessor used by AttachmentsInstalledInteraction, is
        // given the slot list and may create the container; null means it could not be obtained.
        ItemStackItemContainer attachmentContainer = AttachmentContainerAccess.ensureHeldAttachmentContainer(context, slots);
        if (attachmentContainer == null) {
            InteractionStateSupport.fail(context);
            return;
        }

        // Filters are reapplied on every open, before the window is built, so every add made
        // through this window goes through them.
        applyFilters(attachmentContainer, slots);
        // This is published before the page checks below, so listeners receive it even on runs
        // that later fail because a page is already open.
        EventBus.global().publish(new AttachmentModifiersInvalidatedEvent(
                playerRef,
                attachmentContainer,
                slots,
                AttachmentModifiersInvalidatedEvent.Reason.ATTACHMENT_CONTAINER_OPENED));
        AttachmentContainerWindow window = new AttachmentContainerWindow(attachmentContainer, slots);
        // The listener captures playerRef, so closing this window publishes the closed event for
        // the player who opened it.
        window.registerCloseEvent(event -> EventBus.global().publish(new AttachmentContainerClosedEvent(playerRef)));
        PageManager pageManager = player.getPageManager();
        // An already open custom page blocks this one; the interaction fails instead of replacing
        // that page.
        if (pageManager.getCustomPage() != null) {
            InteractionStateSupport.fail(context);
            return;
        }
        // The same window object is passed to the page and as the only entry of the window array.
        // A false return fails the interaction.
        boolean opened = pageManager.openCustomPageWithWindows(
                ref,
                ref.getStore(),
                new AttachmentInventoryPage(playerRef, window, slots, settings.attachments()),
                new Window[]{window});
        if (!opened) {
            InteractionStateSupport.fail(context);
            return;
        }
        InteractionStateSupport.finish(context);
    }

    private static void applyFilters(
            ItemStackItemContainer attachmentContainer,
            List<AttachmentContainerAccess.SlotDefinition> slots
    ) {
        // The global filter allows everything, so the per-slot filters below are the only
        // restriction, and they apply only to ADD actions.
        attachmentContainer.setGlobalFilter(FilterType.ALLOW_ALL);
        for (final AttachmentContainerAccess.SlotDefinition slot : slots) {
            // Each lambda captures its own slot definition, plus the container and the full slot
            // list, so an item placed in a slot is checked against that slot's type and the other
            // installed attachments.
            attachmentContainer.setSlotFilter(FilterActionType.ADD, slot.index(), (action, container, slotIndex, stack) -> {
                // Empty stacks are rejected, so an add into a slot always carries an actual item.
                if (ItemStack.isEmpty(stack)) {
                    return false;
                }
                // "*" slots take any type; other slots need a registered attachment type
                return ("*".equals(slot.type()) || AttachmentTypeRegistry.get(slot.type()) != null)
                        && AttachmentCompatibility.canPlace(attachmentContainer, slots, slot, stack);
            });
        }
    }
}
