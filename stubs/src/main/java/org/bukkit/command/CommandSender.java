// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

/** Whoever runs a command: a player or the console. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
