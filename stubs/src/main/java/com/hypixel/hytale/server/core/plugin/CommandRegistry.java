// Stand-in for the Hytale server API (not the real server): the commands a plug-in registered.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandRegistry {
    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractCommand command) {
        commands.add(command);
        CommandManager.get().register(command);
    }

    public void clear() {
        commands.forEach(CommandManager.get()::unregister);
        commands.clear();
    }
}
