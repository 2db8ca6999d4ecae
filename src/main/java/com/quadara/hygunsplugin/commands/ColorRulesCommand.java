package com.quadara.hygunsplugin.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier.NumericField;
import com.quadara.hygunsplugin.gameplay.tooltip.TooltipStatColorConfig;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * /hyguns colorrules: the tooltip delta colour rule of each stat, one line each.
 */
public final class ColorRulesCommand extends AbstractPlayerCommand {

  public ColorRulesCommand() {
    super("colorrules", "Lists the tooltip colour rule of each stat");
  }

  @Override
  protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
    if (!context.getArgs().isEmpty()) {
      context.sendMessage(Message.raw("Usage: /hyguns colorrules").color("#FF5555"));
      return;
    }
    // modes() is an unordered copy, so the enum gives the order; fields without a rule read NEUTRAL.
    for (NumericField field : NumericField.values()) {
      context.sendMessage(Message.raw(field.name().toLowerCase(Locale.ROOT) + ": " + TooltipStatColorConfig.mode(field)));
    }
  }
}
