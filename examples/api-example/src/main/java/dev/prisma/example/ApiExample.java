/*
 * Example plugin that listens for Prisma's flag event and calls PrismaAPI from a command. onEnable
 * registers the class as both the event listener and the executor of /apiexample. The volatile
 * cancel switch is shared between them: "/apiexample cancel" flips it on the command thread, and
 * onFlag reads it on whatever thread fires the event. Any other first argument names an online
 * player. For that player the command reports availability, violation level and check names, and
 * runs an exempt and unexempt round trip on one check, "*" by default.
 */
package dev.prisma.example;

import dev.prisma.ac.api.PrismaAPI;
import dev.prisma.ac.api.PrismaFlagEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Uses Prisma's API as another plugin would: prints each flag (and cancels it while the switch is
 * on), and /apiexample asks PrismaAPI about a player.
 */
public final class ApiExample extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Volatile because the command writes it and onFlag may read it from another thread; false
     * until the first "cancel" command.
     */
    private volatile boolean cancel;

    @Override public void onEnable() {
        // The same instance serves as listener and plugin, so onFlag is registered without a
        // separate listener object.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("apiexample").setExecutor(this);
    }

    // The event may come on an async thread (it says so): only the log is used here.
    @EventHandler
    public void onFlag(PrismaFlagEvent event) {
        // The switch is written on every event, so while it is off each flag leaves this listener
        // with cancelled set to false.
        event.setCancelled(cancel);
        getLogger().info("flag: " + event.getPlayerName() + " check=" + event.getCheck() + " category=" + event.getCategory()
                + " info=" + event.getInfo() + " vl=" + event.getViolationLevel() + " punishable=" + event.isPunishable()
                + (cancel ? " (cancelled)" : ""));
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit answer with the command's usage text.
        if (args.length == 0) return false;
        if (args[0].equalsIgnoreCase("cancel")) {
            // "cancel on" turns the switch on, "cancel" followed by any other word turns it off,
            // and a bare "cancel" toggles it.
            cancel = args.length > 1 ? args[1].equalsIgnoreCase("on") : !cancel;
            sender.sendMessage("Cancelling Prisma's flags: " + (cancel ? "on" : "off"));
            return true;
        }
        // Only an online player whose full name matches is found; offline or partial names fall
        // through to the "not online" reply.
        Player player = Bukkit.getPlayerExact(args[0]);
        if (player == null) {
            sender.sendMessage(args[0] + " is not online");
            return true;
        }
        String check = args.length > 1 ? args[1] : "*";
        sender.sendMessage("isAvailable: " + PrismaAPI.isAvailable());
        sender.sendMessage("getViolationLevel: " + PrismaAPI.getViolationLevel(player));
        sender.sendMessage("isExempt " + check + ": " + PrismaAPI.isExempt(player, check));
        // The exemption lasts 60_000 ms. The isExempt lines before and after show its effect, and
        // unexempt then ends it early.
        sender.sendMessage("exempt " + check + " 60s: " + PrismaAPI.exempt(player, check, 60_000));
        sender.sendMessage("isExempt " + check + ": " + PrismaAPI.isExempt(player, check));
        PrismaAPI.unexempt(player, check);
        sender.sendMessage("unexempt " + check + ", isExempt: " + PrismaAPI.isExempt(player, check));
        sender.sendMessage("getCheckNames: " + PrismaAPI.getCheckNames());
        return true;
    }
}
