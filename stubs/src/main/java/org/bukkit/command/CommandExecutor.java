// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

/** Runs a command; false makes the command show its usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
