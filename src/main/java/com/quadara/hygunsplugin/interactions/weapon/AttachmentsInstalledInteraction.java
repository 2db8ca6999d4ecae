/*
 * Finishes the interaction when the held weapon carries working attachments of the requested
 * types, and fails it otherwise. matches goes from the held item to its gun settings and slot
 * definitions, then to the attachment container already on the item. From these it collects the
 * types of attachments that are neither broken nor invalidly installed. Configured types and
 * installed types both pass through normalizeType, so the comparison ignores case. RequireAll
 * selects all-match, otherwise any-match is used, and an empty request passes whenever at least
 * one attachment type is present.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.dalvania.core.support.interaction.InteractionValue;
import com.dalvania.core.support.text.StringUtil;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentCompatibility;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentDurability;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AttachmentsInstalledInteraction extends SimpleInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("AttachmentsInstalled");
    /**
     * The builder extends SimpleInstantInteraction.CODEC, and each key below writes into one of
     * the value holders declared after it.
     */
    public static final BuilderCodec<AttachmentsInstalledInteraction> CODEC = InteractionChain.of(
                    AttachmentsInstalledInteraction.class,
                    AttachmentsInstalledInteraction::new,
                    BuilderCodec.builder(
                            AttachmentsInstalledInteraction.class,
                            AttachmentsInstalledInteraction::new,
                            SimpleInstantInteraction.CODEC))
            .inheritedField("AttachmentTypes", Codec.STRING_ARRAY, interaction -> interaction.attachmentTypesValue)
            // Alternate key that fills the same value
            .inheritedField("AttachmentsTypes", Codec.STRING_ARRAY, interaction -> interaction.attachmentTypesValue)
            .inheritedField("RequireAll", Codec.BOOLEAN, interaction -> interaction.requireAllValue)
            .documentation("Checks whether the held weapon has installed attachments of the requested type.")
            .build();

    /**
     * The empty default leaves the requested set empty, so by default any working attachment
     * satisfies the check.
     */
    private final InteractionValue<String[]> attachmentTypesValue = new InteractionValue<>(new String[0]);
    private final InteractionValue<Boolean> requireAllValue = new InteractionValue<>(false);

    public AttachmentsInstalledInteraction(String id) {
        super(id);
    }

    protected AttachmentsInstalledInteraction() {
    }

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        // The outcome depends only on matches; this interaction reports a result and changes
        // nothing on the weapon.
        if (matches(context)) {
            InteractionStateSupport.finish(context);
            return;
        }
        InteractionStateSupport.fail(context);
    }

    private boolean matches(@Nonnull InteractionContext context) {
        ItemStack weapon = context.getHeldItem();
        // An empty hand cannot hold attachments, so the check fails.
        if (ItemStack.isEmpty(weapon)) {
            return false;
        }

        GunSettings settings = GunRegistry.getSettings(weapon.getItemId());
        List<AttachmentContainerAccess.SlotDefinition> slots = AttachmentContainerAccess.slotDefinitions(settings);
        // A held item whose settings yield no attachment slots fails, since nothing can be
        // installed on it.
        if (slots.isEmpty()) {
            return false;
        }

        // This uses the get accessor, not the ensure accessor that OpenAttachmentsInteraction
        // uses, and a missing container is treated as having no attachments.
        ItemStackItemContainer container = AttachmentContainerAccess.getHeldAttachmentContainer(context);
        if (container == null) {
            return false;
        }

        Set<String> installedTypes = installedTypes(container, slots);
        // This check comes before the requested-type check, so even an empty request needs at
        // least one counted attachment.
        if (installedTypes.isEmpty()) {
            return false;
        }

        Set<String> requestedTypes = requestedTypes();
        if (requestedTypes.isEmpty()) {
            // No requested types means the test is simply whether the weapon has any working
            // attachment.
            return true;
        }

        if (Boolean.TRUE.equals(requireAllValue.get())) {
            // Example: requested {scope, grip} with installed {scope} gives false here, and true
            // from the any-match loop below.
            return installedTypes.containsAll(requestedTypes);
        }

        for (String type : requestedTypes) {
            if (installedTypes.contains(type)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> installedTypes(
            @Nonnull ItemStackItemContainer container,
            @Nonnull List<AttachmentContainerAccess.SlotDefinition> slots
    ) {
        // A HashSet makes several attachments of the same type count as one type.
        Set<String> types = new HashSet<>();
        for (AttachmentContainerAccess.AttachedItem attached : AttachmentContainerAccess.attachedItems(container, slots)) {
            // Broken attachments and ones that fail the compatibility check are skipped, so a
            // broken scope does not satisfy a request for "scope".
            if (AttachmentDurability.isBroken(attached.stack())
                    || !AttachmentCompatibility.isValidInstalled(container, slots, attached)) {
                continue;
            }

            String type = attachmentType(attached.stack());
            // Attachments without a registry definition, settings or usable type give null here
            // and are ignored.
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    private Set<String> requestedTypes() {
        Set<String> types = new HashSet<>();
        String[] rawTypes = attachmentTypesValue.get();
        if (rawTypes == null) {
            return types;
        }

        for (String rawType : rawTypes) {
            // Requested types use the same normalization as installed ones; for example, a
            // configured "Scope" matches an attachment whose type is "scope".
            String type = normalizeType(rawType);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    @Nullable
    private static String attachmentType(@Nullable ItemStack stack) {
        if (ItemStack.isEmpty(stack)) {
            return null;
        }

        AttachmentDefinition definition = AttachmentRegistry.getAttachment(stack.getItemId());
        return definition == null || definition.settings() == null
                ? null
                : normalizeType(definition.settings().type());
    }

    @Nullable
    private static String normalizeType(@Nullable String type) {
        String normalized = StringUtil.normalize(type);
        // Lowercasing with Locale.ROOT keeps the comparison independent of the server's default
        // locale.
        return normalized == null ? null : normalized.toLowerCase(Locale.ROOT);
    }
}
