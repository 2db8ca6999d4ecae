/*
 * Prints a diagnostic view of the gun in the player's hand. execute rejects any argument and stops
 * when the held stack has no gun settings. It then gathers the item ids, base and effective
 * settings, runtime ammo, installed attachments and combat states, and sends them one message per
 * line. format and number turn settings into text, printing "-" for absent values and dropping
 * trailing zeros, and error gives failure messages their colour.
 */
package com.quadara.hygunsplugin.commands;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;
import com.quadara.hygunsplugin.content.settings.WeaponFireSettings;
import com.quadara.hygunsplugin.content.settings.WeaponProjectileSettings;
import com.quadara.hygunsplugin.content.settings.WeaponReloadSettings;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentDurability;
import com.quadara.hygunsplugin.gameplay.attachments.WeaponEffectiveSettingsResolver;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.CombatStatesComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * /hyguns debug: the held gun's state as the plug-in sees it, one line per part.
 */
public final class DebugCommand extends AbstractPlayerCommand {

  public DebugCommand() {
    super("debug", "Prints the held weapon's state");
  }

  @Override
  protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
    // Any argument at all is refused with the usage line.
    if (!context.getArgs().isEmpty()) {
      context.sendMessage(error("Usage: /hyguns debug"));
      return;
    }
    Player player = store.getComponent(ref, Player.getComponentType());
    // A missing Player component leaves held null before the gun lookup.
    ItemStack held = player != null ? PlayerInventoryAccess.getItemInHand(player) : null;
    GunSettings base = GunRegistry.getSettings(held);
    if (base == null) {
      context.sendMessage(error("No gun in hand."));
      return;
    }
    // held has gun settings at this point, so its ids can be read.
    String itemId = held.getItemId();
    // The Gun line appends this id only when it is non-null and differs from the held id.
    String originalId = ItemStateIdResolver.originalItemId(held);

    // Interactions act through a command buffer; one over the command's store lets the resolver read combat states too.
    CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
    // Without an InteractionManager no interaction context is made, and the resolver and the
    // attachment lookup receive null.
    InteractionManager manager = buffer.getComponent(ref, InteractionModule.get().getInteractionManagerComponent());
    InteractionContext interaction = manager != null
        ? InteractionContext.forInteraction(manager, ref, InteractionType.Primary, buffer)
        : null;
    // Ammo is read from the item runtime store, keyed by the stack's runtime identity rather than
    // taken from the stack itself; a null result prints as not tracked.
    AmmoDataComponent ammo = ItemRuntimeEcs.getComponent(RuntimeItemIdentity.resolve(held),
        AmmoDataComponent.getComponentType());
    CombatStatesComponent states = buffer.getComponent(ref, CombatStatesComponent.getComponentType());
    // Effective settings are resolved from base together with the context and the ammo data; the
    // last argument is passed as null.
    GunSettings effective = WeaponEffectiveSettingsResolver.resolve(interaction, base, ammo, null);

    send(context, "Gun: " + itemId + (originalId != null && !originalId.equals(itemId) ? " (state of " + originalId + ")" : ""));
    send(context, "Base: " + format(base));
    send(context, "Effective: " + format(effective));
    // Persisted ammo on the stack is shown only when no runtime ammo exists.
    RuntimeWeaponPersistence.PersistedAmmoState stored = RuntimeWeaponPersistence.readAmmo(held);
    send(context, "Ammo: " + (ammo == null
        ? "not tracked" + (stored != null ? " (stored " + stored.ammo() + "/" + stored.maxAmmo() + ")" : "")
        : ammo.ammo() + "/" + ammo.maxAmmo() + ", loaded " + (ammo.loadedAmmoItemId() != null ? ammo.loadedAmmoItemId() : "-")
        + (ammo.initialized() ? "" : ", not initialised")));

    List<String> attachments = new ArrayList<>();
    for (AttachmentContainerAccess.AttachedItem item : AttachmentContainerAccess.attachedItems(
        AttachmentContainerAccess.getHeldAttachmentContainer(interaction), AttachmentContainerAccess.slotDefinitions(base))) {
      ItemStack stack = item.stack();
      // Stacks without durability add no text; otherwise 12.0 of 40.0 prints as " 12/40", with "
      // broken" added when AttachmentDurability reports it.
      String durability = !AttachmentDurability.hasDurability(stack) ? ""
          : " " + number(stack.getDurability()) + "/" + number(stack.getMaxDurability())
          + (AttachmentDurability.isBroken(stack) ? " broken" : "");
      // Each entry reads slot:expectedType=itemId, followed by the durability text.
      attachments.add(item.slot() + ":" + item.expectedType() + "=" + stack.getItemId() + durability);
    }
    send(context, "Attachments: " + (attachments.isEmpty() ? "none" : String.join(", ", attachments)));
    // A null component and an empty one both print none.
    send(context, "Combat states: " + (states == null || states.isEmpty() ? "none" : String.join(", ", states.states())));
  }

  /**
   * The stats the tooltip shows; "-" for an unset value. Times are in seconds.
   */
  @Nonnull
  private static String format(@Nullable GunSettings settings) {
    // Null settings print "none"; past this point each missing section or value prints "-" rather
    // than failing.
    if (settings == null) {
      return "none";
    }
    WeaponAmmoSettings ammo = settings.ammo();
    // reload lives under ammo, so missing ammo settings also blank both reload values.
    WeaponReloadSettings reload = ammo != null ? ammo.reload() : null;
    WeaponFireSettings fire = settings.fire();
    WeaponProjectileSettings projectiles = settings.projectiles();
    return "capacity " + number(ammo != null ? ammo.capacity() : null)
        + ", reload " + number(reload != null ? reload.amount() : null)
        + " in " + number(reload != null ? reload.time() : null) + "s"
        + ", cooldown " + number(fire != null ? fire.cooldown() : null) + "s"
        + ", spread " + number(projectiles != null ? projectiles.spread() : null)
        + ", count " + number(projectiles != null ? projectiles.count() : null)
        + ", damage " + number(projectiles != null ? projectiles.damage() : null);
  }

  @Nonnull
  private static String number(@Nullable Number value) {
    if (value == null) {
      return "-";
    }
    double d = value.doubleValue();
    // 2.50 prints as "2.5", and 1000.0 strips to 1E+3, which toPlainString writes as "1000"; NaN
    // and infinities cannot become a BigDecimal, so they print as Java's own text.
    return Double.isFinite(d) ? BigDecimal.valueOf(d).stripTrailingZeros().toPlainString() : String.valueOf(d);
  }

  private static void send(@Nonnull CommandContext context, @Nonnull String line) {
    context.sendMessage(Message.raw(line));
  }

  @Nonnull
  private static Message error(@Nonnull String text) {
    // All refusals go through here, so they share one colour.
    return Message.raw(text).color("#FF5555");
  }
}
