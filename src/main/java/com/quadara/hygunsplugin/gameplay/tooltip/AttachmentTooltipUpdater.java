/*
 * Builds the HyGuns tooltip block for an attachment item. The attachment's settings are looked up
 * by item id and turned into feature lines. The attachment type's description, if any, is added as
 * a marker, and all of it goes to TooltipManager, which returns the stack to use.
 */
package com.quadara.hygunsplugin.gameplay.tooltip;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.attachments.AttachmentTypeDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.AttachmentTypeRegistry;
import com.quadara.hygunsplugin.content.settings.AttachmentItemSettings;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Maintains tooltip lines for attachment items.
 */
public final class AttachmentTooltipUpdater {
    private static final String GENERATED_KEY = "HyGunsAttachmentTooltipGenerated";
    /**
     * Metadata keys passed to TooltipManager along with the new block; the list holds only the
     * generated-tooltip key.
     */
    private static final List<String> LEGACY_METADATA_KEYS = List.of(
            GENERATED_KEY);

    private AttachmentTooltipUpdater() {
    }

    @Nonnull
    public static ItemStack update(@Nonnull Ref<EntityStore> playerRef, @Nonnull ItemStack stack) {
        if (ItemStack.isEmpty(stack)) {
            return stack;
        }

        AttachmentDefinition attachment = AttachmentRegistry.getAttachment(stack.getItemId());
        AttachmentItemSettings settings = attachment != null
                ? attachment.settings() : null;
        // Empty stacks, items with no registered attachment, and settings with no value all return
        // the same stack untouched.
        if (settings == null || !settings.hasAnyValue()) {
            return stack;
        }

        Message description = Message.empty();
        // The description starts empty and holds only the attachment's feature lines.
        WeaponTooltipUpdater.appendAttachmentFeatureLines(description, settings, 0);

        AttachmentTypeDefinition attachmentType = AttachmentTypeRegistry.get(settings.type());
        // There is at most one marker: the type's description when the type is registered and has
        // one, otherwise an empty list.
        List<String> markers = attachmentType != null && attachmentType.hasDescription()
                ? List.of(attachmentType.description()) : List.of();

        return TooltipManager.updateHyGunsBlock(
                playerRef, stack, description, LEGACY_METADATA_KEYS, markers);
    }
}
