// Stand-in for the Hytale server API (not the real server): the registered commands; runs a command line for a sender.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();
    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public static CommandManager get() { return INSTANCE; }

    public void register(AbstractCommand command) { commands.add(command); }

    public void unregister(AbstractCommand command) { commands.remove(command); }

    public List<AbstractCommand> getCommands() { return commands; }

    /** Runs "/name args..." (the slash is optional); false when no command has that name. */
    public boolean execute(PlayerRef sender, String line) {
        String text = line.strip();
        if (text.startsWith("/")) text = text.substring(1);
        List<String> words = text.isEmpty() ? List.of() : Arrays.asList(text.split("\\s+"));
        CommandContext context = new CommandContext(sender, line.strip(), words);
        for (AbstractCommand c : commands) {
            if (!words.isEmpty() && c.matches(words.get(0))) {
                c.run(context.shift());
                return true;
            }
        }
        context.sendMessage(Message.raw("Unknown command: /" + (words.isEmpty() ? "" : words.get(0))));
        return false;
    }

}
