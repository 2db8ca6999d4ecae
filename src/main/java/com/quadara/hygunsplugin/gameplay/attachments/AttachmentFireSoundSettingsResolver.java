/*
 * Computes the volume for a weapon fire sound. It starts from the sound event's own volume and
 * passes that value through the fire-sound settings of each installed attachment in slot order. It
 * then strips final-fire-sound markers from the held weapon and writes the cleaned stack back to
 * the player. A broken attachment still contributes while its final-fire-sound marker is pending,
 * and the markers are cleared only after the loop. Each early return gives back the base volume
 * without touching the held item.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.dalvania.core.support.hytale.HeldItemSync;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.AttachmentFireSoundSettings;
import com.quadara.hygunsplugin.content.settings.GunSettings;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Resolves fire-sound tuning supplied by the attachments installed on the held weapon.
 *
 * <p>This helper is intentionally interaction-oriented: it resolves volume modifiers and clears
 * one-shot final fire sound markers for the shot currently being processed.
 */
public final class AttachmentFireSoundSettingsResolver {

    private AttachmentFireSoundSettingsResolver() {}

    /**
     * Returns the base volume unchanged when nothing is held, when the weapon has no attachment
     * slots, or when the attachment container cannot be read or is null. In those cases the held
     * weapon is not rewritten.
     */
    public static float resolveAndConsumeVolumeModifier(
            @Nonnull InteractionContext context,
            @Nonnull Ref<EntityStore> playerEntityRef,
            int soundEventIndex
    ) {
        double modifiedVolume = baseVolume(soundEventIndex);
        ItemStack heldWeapon = context.getHeldItem();
        if (ItemStack.isEmpty(heldWeapon)) {
            return (float) modifiedVolume;
        }

        GunSettings weaponSettings = GunRegistry.getSettings(heldWeapon.getItemId());
        List<AttachmentContainerAccess.SlotDefinition> slots = AttachmentContainerAccess.slotDefinitions(weaponSettings);
        if (slots.isEmpty()) {
            return (float) modifiedVolume;
        }

        ItemStackItemContainer attachmentContainer;
        try {
            attachmentContainer = AttachmentContainerAccess.getHeldAttachmentContainer(context);
        } catch (Exception ignored) {
            return (float) modifiedVolume;
        }
        if (attachmentContainer == null) {
            return (float) modifiedVolume;
        }

        // Modifiers compound: each applyVolume call receives the result of the previous
        // attachment, in the order attachedItems yields them.
        for (AttachmentContainerAccess.AttachedItem attached : AttachmentContainerAccess.attachedItems(attachmentContainer, slots)) {
            boolean finalFireSoundPending = AttachmentDurability.isFinalFireSoundPending(attached.stack());
            // Skips broken attachments unless their final fire sound is still pending, and skips
            // any attachment that is not validly installed in its slot.
            if ((AttachmentDurability.isBroken(attached.stack()) && !finalFireSoundPending)
                    || !AttachmentCompatibility.isValidInstalled(attachmentContainer, slots, attached)) {
                continue;
            }
            AttachmentDefinition definition = AttachmentRegistry.getAttachment(attached.stack().getItemId());
            AttachmentFireSoundSettings fireSoundSettings = definition != null && definition.settings() != null
                    ? definition.settings().fireSoundSettings()
                    : null;
            if (fireSoundSettings != null && fireSoundSettings.hasAnyValue()) {
                modifiedVolume = fireSoundSettings.applyVolume(modifiedVolume);
            }
        }

        // Pending markers are consumed here, after the volume is computed. The equals check avoids
        // a held-item write when no marker was present.
        ItemStack cleanedWeapon = AttachmentDurability.clearFinalFireSoundMarkers(heldWeapon);
        if (!cleanedWeapon.equals(heldWeapon)) {
            HeldItemSync.updateHeldItem(context, playerEntityRef, heldWeapon, cleanedWeapon);
        }

        return (float) modifiedVolume;
    }

    private static double baseVolume(int soundEventIndex) {
        // Index 0 is treated as no sound event and gets full volume. An index with no asset in the
        // map also falls back to 1.0.
        if (soundEventIndex == 0) {
            return 1.0d;
        }

        SoundEvent soundEvent = SoundEvent.getAssetMap().getAsset(soundEventIndex);
        return soundEvent != null ? soundEvent.getVolume() : 1.0d;
    }
}
