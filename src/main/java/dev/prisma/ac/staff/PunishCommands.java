/*
 * Handles the staff kick, unban and ban commands, including their pkick, punban and pban names,
 * and their tab completion. Each command name is reduced to a canonical name, its arguments are
 * parsed, and the work goes to the StaffPunishments service from the plugin's staff object. Every
 * service call returns an error string or null, and result turns that into a message. Ban chooses
 * between the punish menu, a timed custom ban, a configured reason with escalating durations and a
 * free-text permanent ban, depending on the second argument and the prisma.ban permission. For
 * players, ConfirmMenu holds the action and runs it later.
 */
package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.menu.ConfirmMenu;
import dev.prisma.ac.gui.menu.PunishMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PunishCommands implements CommandExecutor, TabCompleter {

    /**
     * These are only tab-completion suggestions, offered only to holders of prisma.ban; the ban
     * parser accepts other forms such as 30m, 2w or 1mo.
     */
    private static final List<String> DURATIONS = Arrays.asList("1h", "12h", "1d", "3d", "7d", "14d", "30d", "perm");

    private final PrismaPlugin plugin;

    public PunishCommands(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Maps pban, punban and pkick onto ban, unban and kick, so one switch serves both sets of
        // names.
        String name = canonical(command.getName());
        // A namespaced label such as "prisma:ban" is reduced to the plain command name for usage hints.
        String used = label.contains(":") ? label.substring(label.indexOf(':') + 1) : label;
        StaffPunishments service = plugin.getStaff().getPunishments();
        // The issuer name passed to every service call; any non-player sender is recorded as
        // Console.
        String by = sender instanceof Player ? sender.getName() : "Console";

        switch (name) {
            case "kick" -> {
                if (args.length < 1) {
                    Text.send(sender, Lang.t("&cUso: /", "&cUsage: /") + used + Lang.t(" <giocatore> [motivo]", " <player> [reason]"));
                    return true;
                }
                // Joins every argument after the target with spaces, so "/kick Steve fly hack"
                // gives the reason "fly hack".
                String reason = args.length > 1
                        ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                        : Lang.t("Comportamento sospetto", "Suspicious behavior");
                result(sender, service.kick(args[0], reason, by, "custom"));
                return true;
            }
            case "unban" -> {
                if (args.length < 1) {
                    Text.send(sender, Lang.t("&cUso: /", "&cUsage: /") + used + Lang.t(" <giocatore>", " <player>"));
                    return true;
                }
                result(sender, service.unban(args[0], by));
                return true;
            }
            case "ban" -> {
                if (args.length == 0) {
                    Text.send(sender, Lang.t("&cUso: &f/", "&cUsage: &f/") + used + Lang.t(" <giocatore> &7(menu)  &f/", " <player> &7(menu)  &f/") + used + Lang.t(" <giocatore> <durata> [motivo]", " <player> <duration> [reason]"));
                    Text.send(sender, Lang.t("&7Durate: &f7 &8(giorni)&f, 7d, 12h, 30m, 2w, 1mo, perm  &7Motivi: &f", "&7Durations: &f7 &8(days)&f, 7d, 12h, 30m, 2w, 1mo, perm  &7Reasons: &f") + reasonIds());
                    return true;
                }
                String target = args[0];
                if (args.length == 1) {
                    // /ban <player> alone: players get the menu, the console a permanent ban.
                    if (sender instanceof Player viewer) new PunishMenu(plugin, viewer, null, target).open();
                    else result(sender, service.ban(target, Lang.t("Bannato da un operatore", "Banned by an operator"), 0L, by, "custom"));
                    return true;
                }

                // /ban <player> <duration> [reason]: a custom ban.
                long duration = Text.parseDuration(args[1]);
                // A non-negative parse result is treated as a duration, with 0 meaning permanent,
                // as the other 0L bans show. A negative result falls through to the reason-id
                // lookup below.
                if (duration >= 0) {
                    if (!sender.hasPermission("prisma.ban")) {
                        Text.send(sender, Lang.t("&cPer un ban inventato serve prisma.ban: usa un motivo suggerito.",
                                "&cA custom ban needs prisma.ban: use a suggested reason."));
                        return true;
                    }
                    // Zero passes, since it is a permanent ban, but 30s (30000 ms) is rejected and
                    // 1m (60000 ms) is accepted.
                    if (duration > 0 && duration < 60_000) {
                        Text.send(sender, Lang.t("&cDurata troppo corta: il minimo e' 1m.", "&cDuration too short: the minimum is 1m."));
                        return true;
                    }
                    String reason = args.length > 2
                            ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "Cheating";
                    result(sender, service.ban(target, reason, duration, by, "custom"));
                    return true;
                }

                // /ban <player> <reason id>: applies the configured reason.
                PunishReason suggested = service.getReason(args[1]);
                if (suggested != null) {
                    // Deferred so that the same action can run right away for the console or only
                    // after a player confirms in the menu.
                    Runnable run = () -> result(sender, service.apply(target, suggested, by));
                    if (sender instanceof Player player) {
                        // Computes the escalated duration the target's next offence would get, so
                        // that the confirmation title shows the real length of the ban.
                        long next = service.nextDuration(target, suggested);
                        String what = suggested.getType() == PunishReason.Type.BAN
                                ? "Ban " + Text.formatDuration(next) : suggested.getType().label();
                        new ConfirmMenu(plugin, player, null,
                                what + Lang.t(" a ", ": ") + target,
                                List.of(Lang.t("&7Motivo: &f", "&7Reason: &f") + suggested.getReason()), run).open();
                    } else {
                        run.run();
                    }
                    return true;
                }

                // Neither a duration nor a known reason id: a free-text permanent ban, only with prisma.ban.
                String freeReason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // Without prisma.ban, an unknown word is reported back along with the valid reason
                // ids instead of being used as a reason.
                if (!sender.hasPermission("prisma.ban")) {
                    Text.send(sender, Lang.t("&cNon capisco '", "&cI don't understand '") + args[1]
                            + Lang.t("'. &7Scrivi un motivo suggerito: &f", "'. &7Write a suggested reason: &f") + reasonIds());
                    return true;
                }
                if (sender instanceof Player player) {
                    // Players confirm the permanent ban first.
                    new ConfirmMenu(plugin, player, null, Lang.t("Ban permanente a ", "Permanent ban for ") + target,
                            List.of(Lang.t("&7Motivo: &f", "&7Reason: &f") + freeReason,
                                    Lang.t("&8Per una durata: /", "&8For a duration: /") + used + " " + target + " 7d " + freeReason),
                            () -> result(sender, service.ban(target, freeReason, 0L, by, "custom"))).open();
                } else {
                    result(sender, service.ban(target, freeReason, 0L, by, "custom"));
                }
                return true;
            }
            default -> {
                // Returning false makes Bukkit show the command's usage text; this is reached only
                // for command names other than the three handled above.
                return false;
            }
        }
    }

    /**
     * A null error means the service succeeded; any other value is shown in red with the plugin
     * prefix.
     */
    private void result(CommandSender sender, String error) {
        if (error != null) {
            Text.prefixed(sender, "&c" + error);
        } else if (!(sender instanceof Player) || !sender.hasPermission("prisma.punish")) {
            // Success is only confirmed to the console and to players without prisma.punish.
            Text.prefixed(sender, Lang.t("&aFatto.", "&aDone."));
        }
    }

    /**
     * Joins the configured reason ids in the order the service returns them, giving an empty
     * string when there are none.
     */
    private String reasonIds() {
        List<String> ids = new ArrayList<>();
        for (PunishReason r : plugin.getStaff().getPunishments().getReasons()) ids.add(r.getId());
        return String.join(", ", ids);
    }

    private static String canonical(String name) {
        // Lower-cased with Locale.ROOT, so the matching does not depend on the server's default
        // locale.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "pban" -> "ban";
            case "punban" -> "unban";
            case "pkick" -> "kick";
            default -> name.toLowerCase(Locale.ROOT);
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = canonical(command.getName());
        List<String> out = new ArrayList<>();

        // The first argument completes to online player names for all three commands.
        if (args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        } else if (args.length == 2 && name.equals("ban")) {
            for (PunishReason r : plugin.getStaff().getPunishments().getReasons()) out.add(r.getId());
            if (sender.hasPermission("prisma.ban")) out.addAll(DURATIONS);
        }
        // Filters case-insensitively on the word being typed. With no arguments the prefix is
        // empty and every entry is kept, and typing "7" keeps "7d" together with any reason id
        // that starts with 7.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(prefix));
        return out;
    }
}
