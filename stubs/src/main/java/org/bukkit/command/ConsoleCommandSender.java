// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The server console: an operator whose messages go to the console output without colour codes. */
public class ConsoleCommandSender implements CommandSender {
    private final PermissibleBase perms = new PermissibleBase(this, () -> true);
    private volatile Consumer<String> output = System.out::println;

    /** Where messages go; standard output unless the server sets another sink. */
    public void setOutput(Consumer<String> output) { this.output = output; }

    @Override public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n", -1)) output.accept(line);
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String name) { return perms.hasPermission(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return perms.addAttachment(plugin, name, value);
    }
    @Override public void removeAttachment(PermissionAttachment attachment) { perms.removeAttachment(attachment); }
}
