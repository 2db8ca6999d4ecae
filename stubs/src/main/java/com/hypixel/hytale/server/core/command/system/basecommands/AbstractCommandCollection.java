// Stand-in for the Hytale server API (not the real server): a command that runs the sub-command named by its first argument.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String description) { super(name, description); }

    @Override
    protected void execute(CommandContext context) {
        List<String> args = context.getArgs();
        if (!args.isEmpty()) {
            for (AbstractCommand sub : getSubCommands()) {
                if (sub.matches(args.get(0))) {
                    sub.run(new CommandContext(context.getPlayerRef(), context.getInput(), args.subList(1, args.size())));
                    return;
                }
            }
            context.sendMessage(Message.raw("Unknown sub-command: " + args.get(0)));
        }
        context.sendMessage(Message.raw("Usage: " + usage() + " <"
            + getSubCommands().stream().map(AbstractCommand::getName).collect(Collectors.joining("|")) + ">"));
        for (AbstractCommand sub : getSubCommands()) {
            context.sendMessage(Message.raw("  " + sub.getName() + " - " + sub.getDescription()));
        }
    }
}
