/*
 * Builds the HyGuns section of a gun item's tooltip and hands it to TooltipManager, which writes
 * it onto the stack. update looks up the gun's GunSettings and passes the stack through
 * ItemRuntimeEcs.ensureTracked. It takes ammo state from the caller if given, otherwise from the
 * runtime component or the copy persisted on the stack. buildHyGunsDescription resolves effective
 * settings from the base settings, the ammo and the attachment container held in the parent slot.
 * It then lists the ammo and five stats, each with a colored delta against its base value, and
 * adds an attachments section when the gun defines attachment slots. Modifier lines and attachment
 * lines share the formatting helpers at the end, which round to a fixed scale and strip trailing
 * zeros.
 */
package com.quadara.hygunsplugin.gameplay.tooltip;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.support.hytale.I18nUtil;
import com.dalvania.core.support.math.NumericOperations;
import com.dalvania.core.support.text.ValueUtils;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.ammo.AmmoContentApi;
import com.quadara.hygunsplugin.content.ammo.AmmoDefinition;
import com.quadara.hygunsplugin.content.attachments.AttachmentDefinition;
import com.quadara.hygunsplugin.content.registry.AttachmentRegistry;
import com.quadara.hygunsplugin.content.registry.AttachmentTypeRegistry;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.AttachmentFireSoundSettings;
import com.quadara.hygunsplugin.content.settings.AttachmentItemSettings;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentCompatibility;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentDurability;
import com.quadara.hygunsplugin.gameplay.attachments.WeaponEffectiveSettingsResolver;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Rebuilds and updates HyGuns tooltip blocks for gun items.
 */
public final class WeaponTooltipUpdater {
  /**
   * Handed to TooltipManager.updateHyGunsBlock on every update, alongside the rebuilt block.
   */
  private static final List<String> LEGACY_METADATA_KEYS = List.of(
          "HyGunsTooltipBaseDisplay",
          "HyGunsTooltipLastGeneratedDisplay",
          "HyGunsTooltipGenerated",
          "HyGunsTooltipVersion",
          "HyGunsAttachmentTooltipGenerated"
  );

  /**
   * Drawn in gray between the stat lines and the attachments header.
   */
  private static final String DELIMITER = "-----------------";
  /**
   * Supplied as the "icon" parameter of every modifier line and fire-sound line.
   */
  private static final String ICON = "";

  /**
   * Static helpers only; no instances are made.
   */
  private WeaponTooltipUpdater() {
  }

  /**
   * Returns the input stack unchanged when it is empty or has no gun settings. Otherwise it
   * returns whatever TooltipManager produces, which may be a different instance, so callers must
   * keep the returned stack.
   */
  @Nonnull
  public static ItemStack update(@Nonnull Ref<EntityStore> playerRef,
                                 @Nonnull ItemStack stack,
                                 @Nullable ItemContainer parentContainer,
                                 short slot,
                                 @Nullable AmmoDataComponent ammo) {
    if (ItemStack.isEmpty(stack)) {
      return stack;
    }

    // Settings are keyed by the id that ItemStateIdResolver.originalItemId yields, not by
    // getItemId. A null result means the stack is not a registered gun and is left untouched.
    final GunSettings settings = GunRegistry.getSettings(ItemStateIdResolver.originalItemId(stack));
    if (settings == null) {
      return stack;
    }

    // From here on, the stack and ref from the assignment are used instead of the argument, so
    // ammo reading and the tooltip write both apply to the stack ensureTracked hands back.
    final RuntimeItemIdentity.Assignment assignment = ItemRuntimeEcs.ensureTracked(stack);
    // A non-null ammo argument always wins; lookup happens only when the caller passed none.
    final AmmoDataComponent resolvedAmmo = ammo != null
            ? ammo
            : resolveAmmoData(assignment.stack(), assignment.ref());
    final Message weaponDescription = buildHyGunsDescription(
            parentContainer,
            slot,
            settings,
            resolvedAmmo);

    return TooltipManager.updateHyGunsBlock(
            playerRef,
            assignment.stack(),
            weaponDescription,
            LEGACY_METADATA_KEYS,
            List.of());
  }

  /**
   * Same as the five-argument update with null ammo, so ammo comes from the runtime component or
   * from persisted data.
   */
  @Nonnull
  public static ItemStack update(@Nonnull Ref<EntityStore> playerRef,
                                 @Nonnull ItemStack stack,
                                 @Nullable ItemContainer parentContainer,
                                 short slot) {
    return update(playerRef, stack, parentContainer, slot, null);
  }

  /**
   * Ammo is taken in this order: an initialized runtime component, then the persisted state
   * converted to a new component, then the runtime component as-is. The last case can be
   * uninitialized or null.
   */
  @Nullable
  private static AmmoDataComponent resolveAmmoData(@Nonnull ItemStack stack, @Nonnull RuntimeItemRef runtimeRef) {
    final AmmoDataComponent runtimeAmmo = ItemRuntimeEcs.getComponent(
            runtimeRef,
            AmmoDataComponent.getComponentType());
    if (runtimeAmmo != null && runtimeAmmo.initialized()) {
      return runtimeAmmo;
    }

    final RuntimeWeaponPersistence.PersistedAmmoState persisted = RuntimeWeaponPersistence.readAmmo(stack);
    if (persisted != null) {
      return toAmmoComponent(persisted);
    }

    return runtimeAmmo;
  }

  /**
   * Copies the five persisted fields into a fresh component. clearDirty runs after the setters so
   * the copy reports no pending changes.
   */
  @Nonnull
  private static AmmoDataComponent toAmmoComponent(@Nonnull RuntimeWeaponPersistence.PersistedAmmoState persisted) {
    final AmmoDataComponent ammo = new AmmoDataComponent();
    ammo.setAmmo(persisted.ammo());
    ammo.setMaxAmmo(persisted.maxAmmo());
    ammo.setSelectedAmmoItemId(persisted.selectedAmmoItemId());
    ammo.setLoadedAmmoItemId(persisted.loadedAmmoItemId());
    ammo.setLoadedAmmoIcon(persisted.loadedAmmoIcon());
    ammo.clearDirty();
    return ammo;
  }

  @Nonnull
  private static Message buildHyGunsDescription(@Nullable ItemContainer parentContainer,
                                                short slot,
                                                @Nonnull GunSettings baseSettings,
                                                @Nullable AmmoDataComponent ammo) {
    // Null when there is no parent container or the lookup throws. The resolver then gets no
    // attachments, and the attachments section prints "none".
    final var attachmentContainer = attachmentContainer(parentContainer, slot);
    final GunSettings effectiveSettings = WeaponEffectiveSettingsResolver.resolve(
            baseSettings,
            ammo,
            attachmentContainer,
            null);

    final Message out = weaponStats(baseSettings, effectiveSettings, ammo);
    // The attachments header and list appear only for guns that define at least one attachment
    // slot. Stats are always shown.
    if (!AttachmentContainerAccess.slotDefinitions(baseSettings).isEmpty()) {
      out.insert("\n")
              .insert(Message.raw(DELIMITER).color("#666666"))
              .insert("\n")
              .insert(Message.translation("server.hyguns.tooltip.attachments.header").color("#D8D8D8"));
      appendAttachments(out, attachmentContainer, baseSettings);
    }
    return out;
  }

  /**
   * Emits the ammo line, then the equipped ammo's modifiers indented one level, then damage,
   * spread, cooldown, reload and clip size. Each stat shows its effective value plus a delta from
   * the base settings.
   */
  @Nonnull
  private static Message weaponStats(@Nonnull GunSettings baseSettings,
                                     @Nonnull GunSettings effectiveSettings,
                                     @Nullable AmmoDataComponent ammo) {
    final Message out = Message.empty();
    appendStat(out, "server.hyguns.tooltip.stat.ammo", ammoName(baseSettings, ammo), null);
    final var equippedAmmo = equippedAmmo(ammo);
    // Each link can be null: an unregistered ammo id, an ammo without settings, or settings
    // without modifiers.
    if (equippedAmmo != null && equippedAmmo.settings() != null && equippedAmmo.settings().settingsModifiers() != null) {
      appendModifierLines(out, equippedAmmo.settings().settingsModifiers(), 1);
    }
    appendStat(out, "server.hyguns.tooltip.stat.damage", number(damage(effectiveSettings)),
            delta(damage(baseSettings), damage(effectiveSettings), WeaponSettingsModifier.NumericField.PROJECTILE_DAMAGE));
    appendStat(out, "server.hyguns.tooltip.stat.spread", number(spread(effectiveSettings)),
            delta(spread(baseSettings), spread(effectiveSettings), WeaponSettingsModifier.NumericField.PROJECTILE_SPREAD));
    appendStat(out, "server.hyguns.tooltip.stat.cooldown", number(cooldown(effectiveSettings)),
            delta(cooldown(baseSettings), cooldown(effectiveSettings), WeaponSettingsModifier.NumericField.FIRE_COOLDOWN));
    appendStat(out, "server.hyguns.tooltip.stat.reload", seconds(reloadTime(effectiveSettings)),
            delta(reloadTime(baseSettings), reloadTime(effectiveSettings), WeaponSettingsModifier.NumericField.AMMO_RELOAD_TIME));
    appendStat(out, "server.hyguns.tooltip.stat.clipsize", number(capacity(effectiveSettings)),
            delta(capacity(baseSettings), capacity(effectiveSettings), WeaponSettingsModifier.NumericField.AMMO_CAPACITY));
    return out;
  }

  /**
   * A newline is inserted only once out has children, so the first stat line has no leading blank
   * line. The delta, when present, follows the value after a space.
   */
  private static void appendStat(@Nonnull Message out,
                                 @Nonnull String labelKey,
                                 @Nonnull Message value,
                                 @Nullable Message delta) {
    if (!out.getChildren().isEmpty()) {
      out.insert("\n");
    }
    out.insert(Message.translation(labelKey).color("#9A9A9A"))
            .insert(Message.raw(": ").color("#9A9A9A"))
            .insert(value.color("#FFFFFF"));
    if (delta != null) {
      out.insert(" ").insert(delta);
    }
  }

  /**
   * Prefers the loaded or selected ammo item, then the ammo item id configured on the gun, then
   * the translated "none". A temporary ItemStack is built only to read its display name.
   */
  @Nonnull
  private static Message ammoName(@Nonnull GunSettings settings, @Nullable AmmoDataComponent ammo) {
    final String equippedAmmoItemId = equippedAmmoItemId(ammo);
    if (equippedAmmoItemId != null) {
      return new ItemStack(equippedAmmoItemId).getDisplayName();
    }

    final String configuredItemId = settings.ammo() != null ? ValueUtils.Checks.nonBlankOrNull(settings.ammo().itemId()) : null;
    if (configuredItemId != null) {
      return new ItemStack(configuredItemId).getDisplayName();
    }

    return Message.translation("server.hyguns.tooltip.none");
  }

  @Nonnull
  private static Message number(@Nullable Number value) {
    // A missing value prints "-". For example, 12.0 prints "12" after formatAmount strips zeros.
    return Message.raw(value != null ? formatAmount(value.doubleValue()) : "-").color("#FFFFFF");
  }

  @Nonnull
  private static Message seconds(@Nullable Number value) {
    // Appends the unit, so 1.5 becomes "1.5s". appendStat applies the white color.
    return value != null ? Message.raw(formatAmount(value.doubleValue()) + "s") : Message.raw("-");
  }

  /**
   * Returns null when either side is missing or the difference is under 1e-7, so equal values show
   * no delta. Example: base 10 and effective 12 give "(+2)". Negative differences get their minus
   * sign from formatAmount, so 0.5 to 0.3 shows "(-0.2)".
   */
  @Nullable
  private static Message delta(@Nullable Number base,
                               @Nullable Number effective,
                               @Nonnull WeaponSettingsModifier.NumericField field) {
    if (base == null || effective == null) {
      return null;
    }
    final double difference = effective.doubleValue() - base.doubleValue();
    if (Math.abs(difference) < 0.0000001) {
      return null;
    }
    final String sign = difference > 0 ? "+" : "";
    final String color = isBeneficialDelta(base, effective, field) ? "#00ff80" : "#ff6666";
    return Message.raw("(" + sign + formatAmount(difference) + ")").color(color);
  }

  /**
   * Which direction counts as better comes from TooltipStatColorConfig per field. NEUTRAL fields
   * always count as beneficial and show green.
   */
  private static boolean isBeneficialDelta(@Nonnull Number base,
                                           @Nonnull Number effective,
                                           @Nonnull WeaponSettingsModifier.NumericField field) {
    return switch (TooltipStatColorConfig.mode(field)) {
      case HIGHER_IS_BETTER -> effective.doubleValue() >= base.doubleValue();
      case LOWER_IS_BETTER -> effective.doubleValue() <= base.doubleValue();
      case NEUTRAL -> true;
    };
  }

  /**
   * These accessors return null when the enclosing settings section is absent. number then prints
   * "-" and delta returns null.
   */
  @Nullable
  private static Integer damage(@Nonnull GunSettings settings) {
    return settings.projectiles() != null ? settings.projectiles().damage() : null;
  }

  @Nullable
  private static Double spread(@Nonnull GunSettings settings) {
    return settings.projectiles() != null ? settings.projectiles().spread() : null;
  }

  @Nullable
  private static Double cooldown(@Nonnull GunSettings settings) {
    return settings.fire() != null ? settings.fire().cooldown() : null;
  }

  @Nullable
  private static Double reloadTime(@Nonnull GunSettings settings) {
    return settings.ammo() != null && settings.ammo().reload() != null
            ? settings.ammo().reload().time()
            : null;
  }

  @Nullable
  private static Integer capacity(@Nonnull GunSettings settings) {
    return settings.ammo() != null ? settings.ammo().capacity() : null;
  }

  @Nullable
  private static AmmoDefinition equippedAmmo(@Nullable AmmoDataComponent ammo) {
    return AmmoContentApi.getAmmo(equippedAmmoItemId(ammo));
  }

  /**
   * A non-blank loaded ammo id takes precedence over the selected one. Blank ids count as absent,
   * so a blank loaded id with selected "X" yields "X". Null ammo yields null.
   */
  @Nullable
  private static String equippedAmmoItemId(@Nullable AmmoDataComponent ammo) {
    return ammo == null
            ? null
            : ValueUtils.Checks.nonBlankOrNull(ammo.loadedAmmoItemId()) != null
            ? ValueUtils.Checks.nonBlankOrNull(ammo.loadedAmmoItemId())
            : ValueUtils.Checks.nonBlankOrNull(ammo.selectedAmmoItemId());
  }

  /**
   * Any exception from getContainer is swallowed and treated the same as having no parent
   * container.
   */
  @Nullable
  private static ItemStackItemContainer attachmentContainer(@Nullable ItemContainer parentContainer, short slot) {
    if (parentContainer == null) {
      return null;
    }

    try {
      return ItemStackItemContainer.getContainer(parentContainer, slot);
    } catch (final Exception ignored) {
      return null;
    }
  }

  /**
   * With no container, a single "none" line is written. Otherwise each attached item that passes
   * the compatibility check and has registered settings prints as "- name [type]". Broken items
   * also get "(Broken)" and skip their feature lines. any records whether at least one item was
   * printed.
   */
  private static void appendAttachments(@Nonnull Message out,
                                        @Nullable ItemStackItemContainer container,
                                        @Nonnull GunSettings settings) {
    final var slots = AttachmentContainerAccess.slotDefinitions(settings);
    if (container == null) {
      out.insert("\n").insert(Message.translation("server.hyguns.tooltip.none").color("#888888"));
      return;
    }

    boolean any = false;
    // Installed items that fail validation, or whose attachment has no settings, are skipped
    // silently and do not set any.
    for (final var item : AttachmentContainerAccess.attachedItems(container, slots)) {
      if (!AttachmentCompatibility.isValidInstalled(container, slots, item)) {
        continue;
      }
      final AttachmentDefinition attachment = AttachmentRegistry.getAttachment(item.stack().getItemId());
      final AttachmentItemSettings attachmentSettings = attachment != null ? attachment.settings() : null;
      if (attachmentSettings == null) continue;

      any = true;
      final boolean broken = AttachmentDurability.isBroken(item.stack());

      final Message attachmentTypeName = attachmentTypeName(attachmentSettings.type());
      out.insert("\n")
              .insert(Message.raw("- ").color("#AAAAAA"))
              .insert(item.stack().getDisplayName());

      if (broken) {
        out.insert(Message.raw(" (Broken)").color("#800020"));
      }

      // Inline type tag
      out.insert(Message.raw(" [").color("#888888"))
              .insert(attachmentTypeName.color("#888888"))
              .insert(Message.raw("]").color("#888888"));

      // Details only appended if not broken
      if (!broken) {
        appendAttachmentFeatureLines(out, attachmentSettings);
      }
    }

    if (!any) {
      out.insert("\n").insert(Message.translation("server.hyguns.tooltip.none").color("#888888"));
    }
  }

  /**
   * Package-visible with an explicit indent so other code can render the same feature lines. The
   * order is type description, then fire-sound volume, then numeric modifiers, each on its own
   * indented line.
   */
  static void appendAttachmentFeatureLines(@Nonnull Message out,
                                           @Nonnull AttachmentItemSettings settings,
                                           int indent) {
    final var attachmentType = AttachmentTypeRegistry.get(settings.type());
    if (attachmentType != null && attachmentType.hasDescription()) {
      appendIndented(out, indent, Message.translation(attachmentType.description()).color("#9BCBFF"));
    }

    final AttachmentFireSoundSettings fireSound = settings.fireSoundSettings();
    // The volume is rendered through operationText like the numeric modifiers, so a MULTIPLY of
    // 0.5 reads "-50%".
    if (fireSound != null && fireSound.volume() != null) {
      appendIndented(
              out,
              indent,
              Message.translation("server.hyguns.tooltip.modifier.fire_sound_volume")
                      .param("value", operationText(fireSound.volume()))
                      .param("icon", ICON)
                      .color("#B7E2A8"));
    }

    final WeaponSettingsModifier modifiers = settings.settingsModifiers();
    if (modifiers != null) {
      appendModifierLines(out, modifiers, indent);
    }
  }

  /**
   * Attachment details under the list entries are indented one level.
   */
  private static void appendAttachmentFeatureLines(@Nonnull Message out, @Nonnull AttachmentItemSettings settings) {
    appendAttachmentFeatureLines(out, settings, 1);
  }

  /**
   * A registered name is translated on the server with I18nUtil and inserted as raw text. Without
   * one, the trimmed type string is shown, and a null or blank type shows "none".
   */
  @Nonnull
  private static Message attachmentTypeName(@Nullable String type) {
    final var attachmentType = AttachmentTypeRegistry.get(type);
    if (attachmentType != null && attachmentType.hasName()) {
      return Message.raw(I18nUtil.getTranslation(attachmentType.name()));
    }
    return type != null && !type.isBlank()
            ? Message.raw(type.trim())
            : Message.translation("server.hyguns.tooltip.none");
  }

  private static void appendModifierLines(@Nonnull Message out, @Nonnull WeaponSettingsModifier modifier, int indent) {
    // Iterated in NumericField order, since numericOperations() keeps no order.
    final var operations = modifier.numericOperations();
    for (final WeaponSettingsModifier.NumericField field : WeaponSettingsModifier.NumericField.values()) {
      // A field can carry several operations; each gets its own line in list order. Fields with no
      // operations produce nothing.
      for (final NumericOperations.Operation operation : operations.getOrDefault(field, List.of())) {
        appendIndented(
                out,
                indent,
                Message.translation("server.hyguns.tooltip.modifier.numeric")
                        .param("name", Message.translation(field.displayKey()))
                        .param("value", operationText(operation))
                        .param("icon", ICON)
                        .color(operationColor(field, operation)));
      }
    }
  }

  /**
   * Each indent level is four spaces; negative indents are clamped to zero.
   */
  private static void appendIndented(@Nonnull Message out, int indent, @Nonnull Message line) {
    out.insert("\n").insert(Message.raw("    ".repeat(Math.max(0, indent)))).insert(line);
  }

  /**
   * Multiply and divide are shown as percentage changes. MULTIPLY 1.25 gives "+25%", and DIVIDE 2
   * gives (0.5 - 1) * 100, which is "-50%". Other operators print their token followed by the
   * amount. Dividing by zero produces an infinite value, which formatAmount prints without
   * rounding.
   */
  private static String operationText(@Nonnull NumericOperations.Operation operation) {
    if (operation.operator() == NumericOperations.Operator.MULTIPLY) {
      return percentageText((operation.amount() - 1.0) * 100.0);
    }
    if (operation.operator() == NumericOperations.Operator.DIVIDE) {
      return percentageText((1.0 / operation.amount() - 1.0) * 100.0);
    }
    return operation.operator().token() + formatAmount(operation.amount());
  }

  /**
   * NEUTRAL fields and SET operations get the neutral light green. Otherwise the operation is
   * reduced to a signed change and judged by the field's mode. For a LOWER_IS_BETTER field,
   * MULTIPLY 0.8 gives a change of -0.2, which is green.
   */
  private static String operationColor(@Nonnull WeaponSettingsModifier.NumericField field,
                                       @Nonnull NumericOperations.Operation operation) {
    final TooltipStatColorConfig.DeltaColorMode mode = TooltipStatColorConfig.mode(field);
    if (mode == TooltipStatColorConfig.DeltaColorMode.NEUTRAL || operation.operator() == NumericOperations.Operator.SET) {
      return "#B7E2A8";
    }

    final double delta = switch (operation.operator()) {
      case ADD -> operation.amount();
      case SUBTRACT -> -operation.amount();
      case MULTIPLY -> operation.amount() - 1.0;
      case DIVIDE -> 1.0 / operation.amount() - 1.0;
      // Already handled above; listed so the enum switch expression is exhaustive.
      case SET -> 0.0;
    };
    final boolean beneficial = mode == TooltipStatColorConfig.DeltaColorMode.HIGHER_IS_BETTER
            ? delta >= 0.0
            : delta <= 0.0;
    return beneficial ? "#00ff80" : "#ff6666";
  }

  /**
   * Only positive values get an explicit "+"; negatives already carry a minus from formatting, and
   * zero prints bare.
   */
  private static String percentageText(double value) {
    final String sign = value > 0.0 ? "+" : "";
    return sign + formatPercentage(value) + "%";
  }

  /**
   * Percentages keep two decimals, while plain amounts keep three.
   */
  private static String formatPercentage(double value) {
    return formatAmount(value, 2);
  }

  private static String formatAmount(double value) {
    return formatAmount(value, 3);
  }

  /**
   * Rounds HALF_UP to the given scale and strips trailing zeros. With scale 3, 1.23456 becomes
   * "1.235" and 2.500 becomes "2.5". toPlainString keeps 100 as "100" rather than the "1E+2" that
   * stripTrailingZeros would otherwise print.
   */
  private static String formatAmount(double value, int scale) {
    // BigDecimal.valueOf throws NumberFormatException on NaN and infinities, so those are returned
    // as Double.toString text.
    if (!Double.isFinite(value)) {
      return Double.toString(value);
    }

    final BigDecimal rounded = BigDecimal.valueOf(value)
            .setScale(scale, RoundingMode.HALF_UP)
            .stripTrailingZeros();
    // Anything that rounds to zero, such as -0.0004 at scale 3, prints a plain "0" with no sign or
    // decimals.
    if (BigDecimal.ZERO.compareTo(rounded) == 0) {
      return "0";
    }
    return rounded.toPlainString();
  }
}
