// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that knows the plugin it belongs to. */
public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
