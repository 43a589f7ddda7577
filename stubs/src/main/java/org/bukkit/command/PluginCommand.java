// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin's plugin.yml; runs the executor the plugin sets. */
public class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner instanceof CommandExecutor e ? e : null;
        setUsage("");
    }

    /** Checks the permission, runs the executor and shows the usage when it returns false. */
    @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            // Bukkit throws CommandException here and for executor failures; this stub uses
            // IllegalStateException.
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        if (executor == null) return false;
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, commandLabel, args);
        } catch (RuntimeException | Error e) {
            throw new IllegalStateException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owner.getName(), e);
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    /** The completer, else the executor if it completes, else player names. */
    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // When a set completer returns null, the executor is not asked; Bukkit asks it before
        // falling back to player names.
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> out = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return out != null ? out : super.tabComplete(sender, alias, args);
    }

    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    @Override public Plugin getPlugin() { return owner; }
}
