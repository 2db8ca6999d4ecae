// Stand-in for the Hytale server API (not the real server): a command only a player in a world can run.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    @Override
    protected final void execute(CommandContext context) {
        PlayerRef playerRef = context.getPlayerRef();
        Ref<EntityStore> ref = playerRef != null ? playerRef.getReference() : null;
        if (ref == null || !ref.isValid()) {
            context.sendMessage(Message.raw("This command can only be run by a player in a world."));
            return;
        }
        Store<EntityStore> store = ref.getStore();
        execute(context, store, ref, playerRef, store.getExternalData().getWorld());
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef,
                                    World world);
}
