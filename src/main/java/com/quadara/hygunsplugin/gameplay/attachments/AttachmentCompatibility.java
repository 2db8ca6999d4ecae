/*
 * Decides whether an attachment item may sit in an attachment slot. A slot type accepts an
 * attachment when the names match, when the slot type's definition lists the attachment's type,
 * or, for a "*" slot, when the attachment type allows any slot. canPlace adds container-wide rules
 * on top: declared conflicts between types, checked from both sides, and a per-type maxCount that
 * includes the stack being placed. Type names are compared trimmed and case-insensitively
 * everywhere.
 */
package com.quadara.hygunsplugin.gameplay.attachments;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.attachments.AttachmentTypeDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.AttachmentTypeRegistry;

import java.util.List;

import javax.annotation.Nullable;

/** Shared attachment slot compatibility and container placement rules. */
public final class AttachmentCompatibility {

    private AttachmentCompatibility() {
    }

    /** @return true when the slot type accepts the attachment's type */
    public static boolean isCompatibleSlotType(@Nullable String slotType, @Nullable AttachmentDefinition attachment) {
        // An attachment with no settings or a blank type is never compatible with any slot.
        String attachmentType = attachmentType(attachment);
        if (slotType == null || slotType.isBlank() || attachmentType == null) {
            return false;
        }
        // A "*" slot admits only attachment types whose own definition sets anyAllowed.
        if (isAnySlot(slotType)) {
            AttachmentTypeDefinition definition = AttachmentTypeRegistry.get(attachmentType);
            return definition != null && definition.anyAllowed();
        }
        // Example: slot " Scope " and attachment type "scope" match here, with no registry lookup.
        if (sameType(slotType, attachmentType)) {
            return true;
        }

        // Otherwise the slot type's definition decides by its accepts list; an unregistered slot
        // type accepts nothing beyond an exact name match.
        AttachmentTypeDefinition slotDefinition = AttachmentTypeRegistry.get(slotType.trim());
        if (slotDefinition == null) {
            return false;
        }
        for (String acceptedType : slotDefinition.accepts()) {
            if (sameType(acceptedType, attachmentType)) {
                return true;
            }
        }
        return false;
    }

    /** Validates placing one stack against type, conflict, and count rules. */
    public static boolean canPlace(@Nullable ItemContainer container,
                                   @Nullable List<AttachmentContainerAccess.SlotDefinition> slots,
                                   @Nullable AttachmentContainerAccess.SlotDefinition targetSlot,
                                   @Nullable ItemStack stack) {
        // Empty stacks and missing slots are rejected before any registry lookup.
        if (targetSlot == null || ItemStack.isEmpty(stack)) {
            return false;
        }

        AttachmentDefinition attachment = AttachmentRegistry.getAttachment(stack.getItemId());
        if (!isCompatibleSlotType(targetSlot.type(), attachment)) {
            return false;
        }

        String type = attachmentType(attachment);
        if (type == null) {
            return false;
        }
        // An unregistered attachment type has no count or conflict rules, so it is rejected.
        AttachmentTypeDefinition typeDefinition = AttachmentTypeRegistry.get(type);
        if (typeDefinition == null) {
            return false;
        }

        // Starts at 1 to count the stack being placed.
        int sameTypeCount = 1;
        for (AttachmentContainerAccess.AttachedItem existing : AttachmentContainerAccess.attachedItems(container, slots)) {
            // The item already in the target slot is the one being replaced, so it neither counts
            // nor conflicts.
            if (existing.slot() == targetSlot.index()) {
                continue;
            }

            AttachmentDefinition existingAttachment = AttachmentRegistry.getAttachment(existing.stack().getItemId());
            String existingType = attachmentType(existingAttachment);
            // Installed items that have no type cannot conflict and do not count.
            if (existingType == null) {
                continue;
            }
            if (sameType(type, existingType)) {
                sameTypeCount++;
            }
            // Both sides are checked, so a conflict declared by either type blocks placement.
            if (conflicts(typeDefinition, type, existingType)
                    || conflicts(AttachmentTypeRegistry.get(existingType), existingType, type)) {
                return false;
            }
        }

        Integer maxCount = typeDefinition.maxCount();
        // Example: maxCount 2 with one other same-type item installed gives a count of 2, so
        // placement is allowed; with two others the count is 3 and it is refused. A null maxCount
        // means no limit.
        return maxCount == null || sameTypeCount <= maxCount;
    }

    /** @return true when an installed item is still valid for its slot */
    public static boolean isValidInstalled(@Nullable ItemContainer container,
                                           @Nullable List<AttachmentContainerAccess.SlotDefinition> slots,
                                           @Nullable AttachmentContainerAccess.AttachedItem item) {
        if (item == null) {
            return false;
        }
        // Rebuilds a slot from the item's expected type, so an installed item is rechecked against
        // what its slot expects, and canPlace skips the item's own slot when counting.
        return canPlace(container, slots,
                new AttachmentContainerAccess.SlotDefinition(item.slot(), item.expectedType(), null, null),
                item.stack());
    }

    /** @return max matching count for one supported type, or null for "*", unknown or unlimited types */
    @Nullable
    public static Integer maxSupportedSlotCount(@Nullable String supportedType) {
        // "*" slots report no limit.
        if (isAnySlot(supportedType)) {
            return null;
        }
        AttachmentTypeDefinition definition = AttachmentTypeRegistry.get(supportedType);
        return definition != null ? definition.maxCount() : null;
    }

    private static boolean conflicts(@Nullable AttachmentTypeDefinition definition,
                                     @Nullable String type,
                                     @Nullable String otherType) {
        // A type never conflicts with itself; repeats are governed by maxCount instead.
        if (definition == null || type == null || otherType == null || sameType(type, otherType)) {
            return false;
        }
        for (String conflict : definition.conflictsWith()) {
            if (sameType(conflict, otherType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAnySlot(@Nullable String slotType) {
        return slotType != null && "*".equals(slotType.trim());
    }

    private static boolean sameType(@Nullable String left, @Nullable String right) {
        // Null never matches anything, not even another null.
        return left != null && right != null && left.trim().equalsIgnoreCase(right.trim());
    }

    @Nullable
    private static String attachmentType(@Nullable AttachmentDefinition attachment) {
        if (attachment == null || attachment.settings() == null) {
            return null;
        }
        String type = attachment.settings().type();
        // Blank types become null and others are trimmed, so callers get a usable type or null.
        return type == null || type.isBlank() ? null : type.trim();
    }
}
