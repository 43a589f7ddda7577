/*
 * Handles the bot test command and its tab completion, both limited to senders with the
 * prisma.test permission. The first argument picks a subcommand: check asks ActiveTests to start a
 * "bot" test on an online player, stop ends whatever test is running on that player, and list
 * prints the targets that currently have a bot. Any other argument, or none, prints the help text.
 * Every message goes through send, which colours it before sending.
 */
package dev.prisma.ac.staff.test;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comando dei bot di prova: check mette un bot invisibile sopra la nuca del
 * giocatore, stop lo toglie, list mostra chi ne ha uno addosso.
 */
public final class BotCommand implements CommandExecutor, TabCompleter {

    private final PrismaPlugin plugin;

    public BotCommand(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This is checked before the subcommand, so without the permission even the help is
        // withheld; onCommand always returns true, so Bukkit never prints the command's own usage
        // line.
        if (!sender.hasPermission("prisma.test")) {
            send(sender, Lang.t("&cNon hai il permesso.", "&cYou don't have permission."));
            return true;
        }

        // With no arguments sub is the empty string, which falls to the default branch and shows
        // the help.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        final ActiveTests tests = plugin.getStaff().getTests();
        switch (sub) {
            case "check", "checks", "test", "prova" -> {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /", "&cUsage: /") + label + Lang.t(" check <giocatore>", " check <player>"));
                    return true;
                }
                // getPlayerExact only matches the full name of an online player, so a partial name
                // gets "not found".
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                // A manual start: the staff UUID is the sender's when a player runs it and null
                // from the console, and automatic is false, so start also writes an audit entry.
                String error = tests.start("bot", target,
                        sender instanceof Player player ? player.getUniqueId() : null, false);
                // A non-null result is the reason the test did not start, for example a test
                // already running on the target or a player not yet tracked.
                if (error != null) {
                    send(sender, "&c" + error);
                } else if (!(sender instanceof Player)) {
                    // dalla console il risultato arriva dopo, nel log e negli alert
                    send(sender, Lang.t("&7Prova avviata: il risultato arriva nel log e allo staff con gli alert.", "&7Test started: the result goes to the log and to staff with alerts on."));
                }
            }
            case "stop" -> {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /", "&cUsage: /") + label + Lang.t(" stop <giocatore>", " stop <player>"));
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                // stop removes any running test on the target, not only a bot, and the reply names
                // the test that was actually stopped; an offline or unknown name gets the "no test
                // running" reply.
                String stopped = target == null ? null : tests.stop(target.getUniqueId());
                send(sender, stopped == null
                        ? Lang.t("&7Nessuna prova in corso su &f", "&7No test running on &f") + args[1] + "&7."
                        : Lang.t("&7Prova ", "&7Test ") + stopped + Lang.t(" su &f", " on &f") + target.getName() + Lang.t(" &7fermata.", " &7stopped."));
            }
            case "list" -> {
                // botTargets only lists targets whose running test is a BotTest.
                List<String> names = tests.botTargets();
                send(sender, names.isEmpty()
                        ? Lang.t("&7Nessun bot in giro adesso.", "&7No bots around right now.")
                        : Lang.t("&7Bot addosso a: &f", "&7Bots on: &f") + String.join("&7, &f", names));
            }
            default -> {
                send(sender, "&8&m--------------------");
                send(sender, "&b/" + label + Lang.t(" check <giocatore> &8- &7bot invisibile sopra la sua nuca: solo un", " check <player> &8- &7invisible bot above the back of their head: only a"));
                send(sender, Lang.t("&7  killaura lo colpisce (il risultato arriva a te)", "&7  killaura hits it (the result comes to you)"));
                send(sender, "&b/" + label + Lang.t(" stop <giocatore> &8- &7toglie il bot subito", " stop <player> &8- &7removes the bot right away"));
                send(sender, "&b/" + label + Lang.t(" list &8- &7chi ha un bot addosso adesso", " list &8- &7who has a bot on them right now"));
                send(sender, Lang.t("&7Automatico: &f/prisma settings &7-> Prove attive", "&7Automatic: &f/prisma settings &7-> Active tests"));
                send(sender, "&8&m--------------------");
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        if (!sender.hasPermission("prisma.test")) {
            return out;
        }
        // The first argument completes the three subcommand names by prefix, so aliases such as
        // prova still work but are never suggested; the second completes online player names
        // case-insensitively, except after list, which takes no player.
        if (args.length == 1) {
            for (String sub : new String[]{"check", "stop", "list"}) {
                if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    out.add(sub);
                }
            }
        } else if (args.length == 2 && !args[0].equalsIgnoreCase("list")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    out.add(p.getName());
                }
            }
        }
        return out;
    }

    private static void send(CommandSender sender, String message) {
        sender.sendMessage(Text.color(message));
    }
}
