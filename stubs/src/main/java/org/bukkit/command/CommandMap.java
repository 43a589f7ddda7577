// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

/** The server's commands by label. */
public interface CommandMap {
    /** Registers the name and aliases, plus "prefix:label" for each; false if the bare name was taken. */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    /** Runs "label args..." (no leading slash); false if no such command. */
    boolean dispatch(CommandSender sender, String commandLine);
}
