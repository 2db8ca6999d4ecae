// Stand-in for the Hytale server API (not the real server): who ran a command, with which arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.ClientOutput;
import standin.MessageText;

import java.util.List;

public class CommandContext {
    private final PlayerRef sender;
    private final String input;
    private final List<String> args;

    public CommandContext(PlayerRef sender, String input, List<String> args) {
        this.sender = sender;
        this.input = input;
        this.args = List.copyOf(args);
    }

    /** The arguments after the command (and sub-command) name. */
    public List<String> getArgs() { return args; }

    public String getInput() { return input; }

    /** The player who ran the command, null for the console. */
    public PlayerRef getPlayerRef() { return sender; }

    public boolean isPlayer() { return sender != null; }

    public void sendMessage(Message message) {
        if (sender != null) sender.sendMessage(message);
        else ClientOutput.print("[to console] " + MessageText.render(message));
    }

    CommandContext shift() { return new CommandContext(sender, input, args.subList(1, args.size())); }
}
