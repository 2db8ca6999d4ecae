// Stand-in for the Hytale server API (not the real server): a chat/console command with aliases and sub-commands.
package com.hypixel.hytale.server.core.command.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public List<AbstractCommand> getSubCommands() { return Collections.unmodifiableList(subCommands); }

    public void addAliases(String... names) { Collections.addAll(aliases, names); }

    public void addSubCommand(AbstractCommand command) { subCommands.add(command); }

    public boolean matches(String word) {
        if (name.equalsIgnoreCase(word)) return true;
        for (String a : aliases) if (a.equalsIgnoreCase(word)) return true;
        return false;
    }

    protected abstract void execute(CommandContext context);

    /** Runs the command (the entry point the command manager and collections use). */
    public final void run(CommandContext context) { execute(context); }

    public String usage() { return "/" + name.toLowerCase(Locale.ROOT); }
}
