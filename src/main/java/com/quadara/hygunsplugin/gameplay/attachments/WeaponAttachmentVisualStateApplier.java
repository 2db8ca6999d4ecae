/*
 * Switches a gun stack into an item state chosen by which visual attachments sit in that weapon's
 * own attachment container. apply finds the gun's settings, collects the lower-cased types of
 * validly installed attachments, and builds a state key by joining the matching visual slot names
 * in index order. It then hands that key, or the default state, to applyState. applyState records
 * the original item id on every stack it produces so later lookups still find the gun.
 * applyHeldWeapon runs this for the player's held item and publishes a tooltip-invalidation event
 * carrying the old and new stacks only when they differ.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.support.text.ValueUtils;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.AttachmentSlotSettings;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponAttachmentSettings;
import com.quadara.hygunsplugin.events.WeaponTooltipInvalidatedEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WeaponAttachmentVisualStateApplier {

    /**
     * Used when no visual attachment is installed or the attachment container cannot be read;
     * isDefaultState also treats "Base", in any case, as this state.
     */
    public static final String DEFAULT_STATE = "Default";

    private WeaponAttachmentVisualStateApplier() {
    }

    /**
     * Returns quietly when the player reference or its entity reference is invalid, or when no
     * held item location is found.
     */
    public static void applyHeldWeapon(@Nullable PlayerRef playerRef) {
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return;
        }

        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        PlayerInventoryAccess.HeldItemLocation held = PlayerInventoryAccess.getHeldItemLocation(player);
        if (held == null) {
            return;
        }

        ItemStack updated = apply(held.container(), held.slot(), held.stack());
        // The identity check is cheap and covers most no-change paths, since apply returns the
        // same instance on its early exits; equals catches rebuilt stacks that end up identical.
        if (updated != held.stack() && !updated.equals(held.stack())) {
            EventBus.global().publish(WeaponTooltipInvalidatedEvent.slot(
                    player.getReference(),
                    playerRef,
                    held.container(),
                    held.slot(),
                    held.stack(),
                    updated,
                    null,
                    true,
                    WeaponTooltipInvalidatedEvent.Reason.ATTACHMENT_VISUAL_STATE));
        }
    }

    /**
     * Leaves the weapon unchanged when it is empty, has no gun or attachment settings, has no slot
     * definitions, or has no visual slots. Example: with visual slots "Grip" (index 0) and "Scope"
     * (index 1), installed types {grip, scope} give "Grip_Scope", {scope} gives "Scope", and none
     * gives null, which becomes Default.
     */
    @Nonnull
    public static ItemStack apply(@Nullable ItemContainer parentContainer,
                                  short weaponSlot,
                                  @Nonnull ItemStack weapon) {
        if (ItemStack.isEmpty(weapon)) {
            return weapon;
        }

        // Settings are keyed by the id ItemStateIdResolver reports as original, not getItemId,
        // which toDefaultState shows can differ once a state has been applied.
        String originalItemId = ItemStateIdResolver.originalItemId(weapon);
        GunSettings settings = GunRegistry.getSettings(originalItemId);
        WeaponAttachmentSettings attachmentSettings = settings != null ? settings.attachments() : null;
        if (attachmentSettings == null) {
            return weapon;
        }

        List<AttachmentContainerAccess.SlotDefinition> slots =
                AttachmentContainerAccess.slotDefinitions(settings);
        if (slots.isEmpty() || !hasVisualStateSlots(attachmentSettings)) {
            return weapon;
        }

        ItemStackItemContainer container;
        // Any Throwable from the lookup, not just exceptions, is treated as having no container,
        // which then forces the Default state.
        try {
            container = parentContainer != null
                    ? ItemStackItemContainer.getContainer(parentContainer, weaponSlot)
                    : null;
        } catch (Throwable ignored) {
            container = null;
        }

        if (container == null) {
            return applyState(weapon, DEFAULT_STATE);
        }

        Set<String> installedTypes = installedTypes(container, slots);
        String stateKey = buildVisualStateKey(attachmentSettings, installedTypes);
        return applyState(weapon, stateKey != null ? stateKey : DEFAULT_STATE);
    }

    /**
     * A null or blank state leaves the stack untouched. "Default" or "Base" rebuilds the stack
     * under its base id, and any other name goes through withState. Any exception returns the
     * input stack unchanged.
     */
    @Nonnull
    public static ItemStack applyState(@Nonnull ItemStack stack, @Nullable String state) {
        String normalizedState = ValueUtils.Checks.nonBlankOrNull(state);
        if (normalizedState == null) {
            return stack;
        }

        try {
            String originalItemId = ItemStateIdResolver.originalItemId(stack);
            ItemStack updated = isDefaultState(normalizedState)
                    ? toDefaultState(stack, originalItemId)
                    : stack.withState(normalizedState);
            // Tagging the result keeps originalItemId resolvable on the next call, so repeated
            // state swaps still map back to the same gun.
            return ItemStateIdResolver.rememberOriginalItemId(updated, originalItemId);
        } catch (Exception ignored) {
            return stack;
        }
    }

    /**
     * The base id comes from the recorded original id, falling back to the item's block id. If
     * neither exists, or the stack already carries that id, the same instance is returned.
     * Otherwise a new stack copies the quantity, durability, max durability and metadata.
     */
    @Nonnull
    private static ItemStack toDefaultState(@Nonnull ItemStack stack,
                                            @Nullable String originalItemId) {
        Item item = stack.getItem();
        String baseItemId = ValueUtils.Checks.nonBlankOrNull(originalItemId);
        if (baseItemId == null && item != null) {
            baseItemId = ValueUtils.Checks.nonBlankOrNull(item.getBlockId());
        }

        if (baseItemId == null || baseItemId.equals(stack.getItemId())) {
            return stack;
        }

        return new ItemStack(
                baseItemId,
                stack.getQuantity(),
                stack.getDurability(),
                stack.getMaxDurability(),
                stack.getMetadata());
    }

    /**
     * Collects types only from attachments that pass AttachmentCompatibility and have a registered
     * definition with a non-blank type. Durability is not checked here, so broken attachments
     * still count toward the visual state. Duplicate types collapse into one entry.
     */
    private static Set<String> installedTypes(@Nonnull ItemStackItemContainer container,
                                              @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots) {
        HashSet<String> result = new HashSet<>();
        for (AttachmentContainerAccess.AttachedItem item : AttachmentContainerAccess.attachedItems(container, slots)) {
            if (!AttachmentCompatibility.isValidInstalled(container, slots, item)) {
                continue;
            }

            String type = attachmentType(item.stack());
            if (type != null) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * Uses the same filter as buildVisualStateKey, so apply skips all container work when no key
     * could ever be built.
     */
    private static boolean hasVisualStateSlots(@Nonnull WeaponAttachmentSettings settings) {
        for (Map.Entry<String, AttachmentSlotSettings> entry : settings.supportedAttachments().entrySet()) {
            AttachmentSlotSettings slotSettings = entry.getValue();
            if (slotSettings != null
                    && slotSettings.visual()
                    && slotSettings.index() != null
                    && !"*".equals(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String buildVisualStateKey(@Nonnull WeaponAttachmentSettings settings,
                                              @Nonnull Set<String> installedTypes) {
        // An entry counts only if it is flagged visual, has an index, and its key is not "*"; the
        // sort below relies on index being non-null.
        ArrayList<Map.Entry<String, AttachmentSlotSettings>> visualEntries = new ArrayList<>();
        for (Map.Entry<String, AttachmentSlotSettings> entry : settings.supportedAttachments().entrySet()) {
            AttachmentSlotSettings slotSettings = entry.getValue();
            if (slotSettings != null
                    && slotSettings.visual()
                    && slotSettings.index() != null
                    && !"*".equals(entry.getKey())) {
                visualEntries.add(entry);
            }
        }

        // Ties on index are broken by key, ignoring case, with a null key compared as "", so equal
        // indices still produce a stable join order.
        visualEntries.sort(Comparator
                .comparingInt((Map.Entry<String, AttachmentSlotSettings> entry) -> entry.getValue().index())
                .thenComparing(entry -> entry.getKey() == null ? "" : entry.getKey(), String.CASE_INSENSITIVE_ORDER));

        ArrayList<String> parts = new ArrayList<>();
        for (Map.Entry<String, AttachmentSlotSettings> entry : visualEntries) {
            String normalizedType = normalizeType(entry.getKey());
            // The slot key is lower-cased to compare against the installed types, but the part
            // added keeps the configured spelling, only trimmed.
            if (normalizedType != null && installedTypes.contains(normalizedType)) {
                parts.add(entry.getKey().trim());
            }
        }

        // Returns null rather than an empty string when nothing visual is installed, so apply
        // falls back to DEFAULT_STATE.
        return parts.isEmpty() ? null : String.join("_", parts);
    }

    @Nullable
    private static String attachmentType(@Nullable ItemStack stack) {
        if (ItemStack.isEmpty(stack)) {
            return null;
        }

        // Returns null for items that are not registered attachments or have no settings, which
        // installedTypes then skips.
        AttachmentDefinition definition = AttachmentRegistry.getAttachment(stack.getItemId());
        return definition != null && definition.settings() != null
                ? normalizeType(definition.settings().type())
                : null;
    }

    private static boolean isDefaultState(@Nonnull String state) {
        return DEFAULT_STATE.equalsIgnoreCase(state) || "Base".equalsIgnoreCase(state);
    }

    /**
     * Lower-casing with Locale.ROOT keeps type matching the same under every default locale; a
     * null or blank input gives null.
     */
    @Nullable
    private static String normalizeType(@Nullable String type) {
        String normalized = ValueUtils.Checks.nonBlankOrNull(type);
        return normalized != null ? normalized.toLowerCase(Locale.ROOT) : null;
    }
}
