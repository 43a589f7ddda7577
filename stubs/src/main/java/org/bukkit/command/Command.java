// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** A command: name, label it is registered under, aliases, usage and the permission it needs. */
public abstract class Command {
    private final String name;
    private String label;
    private String description;
    private String usageMessage;
    private List<String> aliases;
    private String permission;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Names of online players starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 0) return out;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Lists every online player; Bukkit skips players whom a player sender cannot see.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
    public String getUsage() { return usageMessage; }
    public void setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; }
    public List<String> getAliases() { return aliases; }
    public void setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    /** No permission set, or the sender has any of the ';'-separated nodes. */
    public boolean testPermissionSilent(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        return false;
    }

    /** Like testPermissionSilent, telling the sender when the answer is no. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command."
                + " Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
