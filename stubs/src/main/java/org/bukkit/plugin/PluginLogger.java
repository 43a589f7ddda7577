// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** A plugin's logger: its lines start with "[PluginName] " and go to the server's handlers. */
public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin plugin) {
        super(plugin.getName(), null);
        this.prefix = "[" + plugin.getName() + "] ";
        // The parent is the root logger, not the server's logger as in Bukkit.
        setParent(Logger.getLogger(""));
    }

    @Override public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
