// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The command map: every label ("name" and "prefix:name") to its command, in one live map. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName().toLowerCase(Locale.ROOT).trim(), command, false, prefix);
        // Aliases that fail to register stay in the command's alias list; Bukkit removes them from
        // it.
        for (String alias : command.getAliases()) register(alias.toLowerCase(Locale.ROOT).trim(), command, true, prefix);
        if (!registered) command.setLabel(prefix + ":" + command.getName());
        return registered;
    }

    /** The prefixed label always; the bare one unless taken (a name may replace another's alias). */
    private boolean register(String label, Command command, boolean alias, String prefix) {
        knownCommands.put(prefix + ":" + label, command);
        Command taken = knownCommands.get(label);
        if (taken != null && (alias || taken.getLabel().equals(label))) return false;
        if (!alias) command.setLabel(label);
        knownCommands.put(label, command);
        return true;
    }

    @Override public Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null) return false;
        command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The live map: changes to it change the commands. */
    public Map<String, Command> getKnownCommands() { return knownCommands; }
}
