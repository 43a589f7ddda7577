// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

import java.util.List;

/** Suggests the next argument; null lets the command fall back to player names. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
