package com.quadara.hygunsplugin.commands;

import com.dalvania.core.events.EventBus;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * /hyguns eventtrace: toggles the global event bus trace. While on, each trace line goes to the
 * player who turned it on; running it again (by anyone) turns it off.
 */
public final class EventTraceCommand extends AbstractPlayerCommand {

  public EventTraceCommand() {
    super("eventtrace", "Toggles the HyGuns event trace");
  }

  @Override
  protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
    if (!context.getArgs().isEmpty()) {
      context.sendMessage(Message.raw("Usage: /hyguns eventtrace").color("#FF5555"));
      return;
    }
    EventBus bus = EventBus.global();
    if (bus.isTracing()) {
      bus.setTrace(null);
      context.sendMessage(Message.raw("Event trace off."));
      return;
    }
    // A player who left gets nothing; the trace stays on until someone turns it off.
    bus.setTrace(line -> {
      if (playerRef.isValid()) {
        playerRef.sendMessage(Message.raw(line));
      }
    });
    context.sendMessage(Message.raw("Event trace on."));
  }
}
