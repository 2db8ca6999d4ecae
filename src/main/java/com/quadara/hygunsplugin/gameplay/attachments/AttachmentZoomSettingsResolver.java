/*
 * Answers zoom questions from the attachment container of the player's held weapon, read directly
 * from the held item's container slot. resolve returns the zoom settings of the first unbroken,
 * validly installed attachment that configures any zoom field, merged with the fallback.
 * hasInstalledZoom and hasBlockedInstalledZoom both rely on inspectInstalledZoom. That method
 * walks every attachment that configures zoom and records whether at least one is usable and
 * whether at least one is blocked by breakage or an invalid install. Any missing held item, slot
 * list or container yields the fallback or an empty status.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.AttachmentZoomSettings;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomManager;
import com.quadara.hygunsplugin.support.interaction.ZoomInteractionContext;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Resolves zoom settings supplied by the currently installed valid attachment.
 *
 * <p>The first unbroken, validly installed attachment with any configured zoom field supplies the
 * zoom settings, merged with the fallback settings.
 */
public final class AttachmentZoomSettingsResolver {

    private AttachmentZoomSettingsResolver() {}

    @Nonnull
    public static ZoomManager.ZoomSettings resolve(
            @Nonnull ZoomInteractionContext interactionContext,
            @Nonnull ZoomManager.ZoomSettings fallback
    ) {
        PlayerInventoryAccess.HeldItemLocation heldItemLocation = PlayerInventoryAccess.getHeldItemLocation(interactionContext.player());
        if (heldItemLocation == null) {
            return fallback;
        }

        ItemStack weaponStack = heldItemLocation.stack();
        if (weaponStack == null || weaponStack.isEmpty()) {
            return fallback;
        }

        GunSettings weaponSettings = GunRegistry.getSettings(weaponStack.getItemId());
        List<AttachmentContainerAccess.SlotDefinition> slots = AttachmentContainerAccess.slotDefinitions(weaponSettings);
        if (slots.isEmpty()) {
            return fallback;
        }

        ItemStackItemContainer attachmentContainer;
        try {
            attachmentContainer = ItemStackItemContainer.getContainer(
                    heldItemLocation.container(),
                    heldItemLocation.slot()
            );
        } catch (Exception ignored) {
            return fallback;
        }

        for (AttachmentContainerAccess.AttachedItem attached : AttachmentContainerAccess.attachedItems(attachmentContainer, slots)) {
            // Unlike inspectInstalledZoom, state is checked before zoom settings here, because
            // unusable attachments are simply skipped.
            if (AttachmentDurability.isBroken(attached.stack())
                    || !AttachmentCompatibility.isValidInstalled(attachmentContainer, slots, attached)) {
                continue;
            }

            AttachmentDefinition definition = AttachmentRegistry.getAttachment(attached.stack().getItemId());
            AttachmentZoomSettings zoomSettings = definition != null && definition.settings() != null
                    ? definition.settings().zoomSettings()
                    : null;
            if (zoomSettings == null || !zoomSettings.hasAnyValue()) {
                continue;
            }

            // Returns immediately, so later attachments with zoom settings are never consulted.
            return zoomSettings.mergeWithFallback(fallback);
        }

        return fallback;
    }

    /**
     * Returns whether the held weapon currently has any usable installed zoom attachment.
     */
    public static boolean hasInstalledZoom(@Nonnull Player player) {
        return inspectInstalledZoom(player).usable();
    }

    /**
     * Returns whether the held weapon currently points to configured zoom that is not usable.
     */
    public static boolean hasBlockedInstalledZoom(@Nonnull Player player) {
        // Both flags must be read together. A weapon with one broken scope and one working scope
        // has blocked and usable both true, so this returns false.
        InstalledZoomStatus status = inspectInstalledZoom(player);
        return status.blocked() && !status.usable();
    }

    /**
     * Inspects installed attachments for configured zoom and whether any seen zoom can still
     * be used.
     */
    private static InstalledZoomStatus inspectInstalledZoom(@Nonnull Player player) {
        PlayerInventoryAccess.HeldItemLocation heldItemLocation = PlayerInventoryAccess.getHeldItemLocation(player);
        if (heldItemLocation == null) {
            return InstalledZoomStatus.EMPTY;
        }
        ItemStack weaponStack = heldItemLocation.stack();
        if (weaponStack == null || weaponStack.isEmpty()) {
            return InstalledZoomStatus.EMPTY;
        }

        GunSettings weaponSettings = GunRegistry.getSettings(weaponStack.getItemId());
        List<AttachmentContainerAccess.SlotDefinition> slots = AttachmentContainerAccess.slotDefinitions(weaponSettings);
        if (slots.isEmpty()) {
            return InstalledZoomStatus.EMPTY;
        }

        ItemStackItemContainer attachmentContainer;
        try {
            attachmentContainer = ItemStackItemContainer.getContainer(
                    heldItemLocation.container(),
                    heldItemLocation.slot()
            );
        } catch (Exception ignored) {
            return InstalledZoomStatus.EMPTY;
        }

        boolean hasInstalledZoom = false;
        boolean hasBlockedInstalledZoom = false;
        for (AttachmentContainerAccess.AttachedItem attached : AttachmentContainerAccess.attachedItems(attachmentContainer, slots)) {
            // Zoom configuration is checked first, so only attachments that would supply zoom can
            // mark the weapon as blocked.
            AttachmentDefinition definition = AttachmentRegistry.getAttachment(attached.stack().getItemId());
            AttachmentZoomSettings zoomSettings = definition != null && definition.settings() != null
                    ? definition.settings().zoomSettings()
                    : null;
            if (zoomSettings == null || !zoomSettings.hasAnyValue()) {
                continue;
            }

            if (AttachmentDurability.isBroken(attached.stack())
                    || !AttachmentCompatibility.isValidInstalled(attachmentContainer, slots, attached)) {
                hasBlockedInstalledZoom = true;
                continue;
            }

            // The loop does not stop at the first usable attachment, so both flags reflect every
            // installed attachment.
            hasInstalledZoom = true;
        }

        return new InstalledZoomStatus(hasInstalledZoom, hasBlockedInstalledZoom);
    }

    /**
     * usable means at least one zoom-configured attachment is unbroken and validly installed.
     * blocked means at least one is broken or invalid, and both flags can be true at once.
     */
    public record InstalledZoomStatus(boolean usable, boolean blocked) {

        /**
         * Shared result for a missing held weapon, no attachment slots or an unreadable container.
         */
        private static final InstalledZoomStatus EMPTY = new InstalledZoomStatus(false, false);
    }
}
