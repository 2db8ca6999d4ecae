/*
 * Builds a gun's effective settings by merging interaction overrides with the base settings, then
 * applying modifiers collected from installed attachments, loaded ammo and the player's combat
 * states. Modifiers are gathered into one list in that order (attachments, ammo, combat states)
 * and passed together to WeaponSettingsModifier.apply. The context overloads read the held
 * attachment container from the interaction. The container overload takes it directly and has no
 * combat-state step. Every source adds a modifier only when hasAnyValue reports it carries
 * something.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.quadara.hygunsplugin.content.ammo.AmmoDefinition;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.combat.CombatStateDefinition;
import com.quadara.hygunsplugin.content.registry.AmmoRegistry;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.CombatStateRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.GunSettingsMerger;
import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.CombatStatesComponent;
import com.quadara.hygunsplugin.support.interaction.WeaponInteractionContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class WeaponEffectiveSettingsResolver {

    private WeaponEffectiveSettingsResolver() {
    }

    /**
     * Delegates with no ammo data, so only attachment and combat-state modifiers apply.
     */
    public static GunSettings resolve(@Nullable InteractionContext context,
                                      @Nullable GunSettings baseSettings,
                                      @Nullable GunSettings interactionOverrides) {
        return resolve(context, baseSettings, null, interactionOverrides);
    }

    public static GunSettings resolve(@Nullable InteractionContext context,
                                      @Nullable GunSettings baseSettings,
                                      @Nullable AmmoDataComponent ammoData,
                                      @Nullable GunSettings interactionOverrides) {
        ItemStackItemContainer attachmentContainer = AttachmentContainerAccess.getHeldAttachmentContainer(context);
        ArrayList<WeaponSettingsModifier> modifiers = new ArrayList<>();
        addAttachmentModifiers(modifiers, attachmentContainer, baseSettings);
        addAmmoModifier(modifiers, ammoData);
        addCombatStateModifiers(modifiers, context);

        // The merge happens before the modifiers are applied, so attachment, ammo and combat-state
        // modifiers act on the overridden values rather than on the raw base.
        GunSettings baseWithInteractionOverrides = GunSettingsMerger.merge(interactionOverrides, baseSettings);
        return WeaponSettingsModifier.apply(baseWithInteractionOverrides, modifiers);
    }

    /**
     * Without an interaction context there is no entity to read, so combat states never contribute
     * here; the caller supplies the attachment container directly.
     */
    public static GunSettings resolve(@Nullable GunSettings baseSettings,
                                      @Nullable AmmoDataComponent ammoData,
                                      @Nullable ItemStackItemContainer attachmentContainer,
                                      @Nullable GunSettings interactionOverrides) {
        ArrayList<WeaponSettingsModifier> modifiers = new ArrayList<>();
        addAttachmentModifiers(modifiers, attachmentContainer, baseSettings);
        addAmmoModifier(modifiers, ammoData);

        GunSettings baseWithInteractionOverrides = GunSettingsMerger.merge(interactionOverrides, baseSettings);
        return WeaponSettingsModifier.apply(baseWithInteractionOverrides, modifiers);
    }

    /**
     * Looks up the ammo registry by the loaded ammo item id; unregistered ammo, or ammo without
     * settings or modifier values, adds nothing.
     */
    private static void addAmmoModifier(List<WeaponSettingsModifier> modifiers,
                                        @Nullable AmmoDataComponent ammoData) {
        if (ammoData == null) {
            return;
        }

        AmmoDefinition loadedAmmo = AmmoRegistry.getAmmo(ammoData.loadedAmmoItemId());
        WeaponSettingsModifier modifier = loadedAmmo != null && loadedAmmo.settings() != null
                ? loadedAmmo.settings().settingsModifiers()
                : null;
        if (modifier != null && modifier.hasAnyValue()) {
            modifiers.add(modifier);
        }
    }

    /**
     * Only player contexts contribute. States are read through the context's command buffer and
     * added in the order the component returns them; ids missing from CombatStateRegistry are
     * skipped.
     */
    private static void addCombatStateModifiers(List<WeaponSettingsModifier> modifiers,
                                                @Nullable InteractionContext context) {
        if (context == null) {
            return;
        }

        WeaponInteractionContext weaponContext = WeaponInteractionContext.resolve(context);
        if (weaponContext == null || !weaponContext.isPlayer()) {
            return;
        }

        CombatStatesComponent states = weaponContext.commandBuffer()
                .getComponent(weaponContext.ref(), CombatStatesComponent.getComponentType());
        if (states == null) {
            return;
        }

        for (String stateId : states.states()) {
            CombatStateDefinition definition = CombatStateRegistry.get(stateId);
            WeaponSettingsModifier modifier = definition != null ? definition.settingsModifiers() : null;
            if (modifier != null && modifier.hasAnyValue()) {
                modifiers.add(modifier);
            }
        }
    }

    /**
     * Slot definitions come from the base settings, not the merged overrides; a gun with no slots
     * adds no attachment modifiers at all.
     */
    private static void addAttachmentModifiers(List<WeaponSettingsModifier> modifiers,
                                               @Nullable ItemStackItemContainer container,
                                               @Nullable GunSettings baseSettings) {
        List<AttachmentContainerAccess.SlotDefinition> slots =
                AttachmentContainerAccess.slotDefinitions(baseSettings);
        if (slots.isEmpty()) {
            return;
        }

        for (AttachmentContainerAccess.AttachedItem item : AttachmentContainerAccess.attachedItems(container, slots)) {
            AttachmentDefinition attachment = AttachmentRegistry.getAttachment(item.stack().getItemId());
            // Unlike the visual state applier, a broken attachment contributes nothing here even
            // while it stays installed. An attachment must also pass AttachmentCompatibility and
            // be registered with settings.
            if (!AttachmentDurability.isBroken(item.stack())
                    && AttachmentCompatibility.isValidInstalled(container, slots, item)
                    && attachment != null
                    && attachment.settings() != null) {
                WeaponSettingsModifier modifier = attachment.settings().settingsModifiers();
                if (modifier != null && modifier.hasAnyValue()) {
                    modifiers.add(modifier);
                }
            }
        }
    }
}
