/*
 * Keeps a saved list of players appointed as staff by an op or the console, and gives each online
 * member the prisma.admin node through a permission attachment owned by the plugin. The
 * constructor loads that list from the plugin's data folder. apply and applyOnline attach the
 * node, and the attached map records who already holds one so that a second apply does nothing.
 * The staff subcommand dispatches to add, remove or list: add attaches the node at once, and
 * remove detaches it if the member is online. forget only drops a map entry and does not touch the
 * player.
 */
package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.platform.StaffRoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/** Promozioni a staff tracciate da PrismaAC. */
public final class StaffAppointments {

    /** Nodo permission che PrismaAC garantisce alla promozione. */
    private static final String NODE = "prisma.admin";

    private final PrismaPlugin plugin;
    private final StaffRoster roster;

    /** Attachment dei promossi online, per poterli togliere. */
    private final Map<UUID, PermissionAttachment> attached = new HashMap<>();

    public StaffAppointments(PrismaPlugin plugin) {
        this.plugin = plugin;
        // The roster is loaded here, so membership checks work as soon as the object exists and
        // before any player is applied.
        this.roster = new StaffRoster(plugin.getDataFolder(), plugin.getLogger());
        roster.load();
    }

    /** Ridà allo staff in lista il nodo prisma.admin. */
    public void apply(Player player) {
        // Skips players not in the roster and players who already have a recorded attachment, so
        // repeated calls never stack a second attachment on the same player.
        if (!roster.contains(player.getUniqueId()) || attached.containsKey(player.getUniqueId())) {
            return;
        }
        // The attachment is kept in the map because that map is the only way detach can find and
        // remove it later.
        PermissionAttachment att = player.addAttachment(plugin, NODE, true);
        attached.put(player.getUniqueId(), att);
        roster.rename(player.getUniqueId(), player.getName());
        // Senza questo i tab-completion per i suoi comandi non si vedono finché
        // il client non si riconnette.
        player.updateCommands();
    }

    /** Ridà il nodo a chiunque sia online e in lista. */
    public void applyOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            apply(player);
        }
    }

    public void forget(UUID id) {
        // Only the map entry goes; the attachment stays on the player object, and a later apply
        // for this UUID attaches a new one.
        attached.remove(id);
    }

    private void detach(Player player) {
        // Taking the entry out of the map first means a player with no recorded attachment is left
        // untouched and gets no command refresh.
        PermissionAttachment att = attached.remove(player.getUniqueId());
        if (att != null) {
            try {
                // removeAttachment throws IllegalArgumentException when the attachment is no
                // longer on the player; that case is ignored so the map stays cleared.
                player.removeAttachment(att);
            } catch (IllegalArgumentException ignored) {
                // Attachment gia' rimosso.
            }
            // Toglie i comandi che quel nodo sbloccava dal tab-completion.
            player.updateCommands();
        }
    }

    /** Chi può cambiare la lista staff: solo op e console. */
    public static boolean mayAppoint(CommandSender sender) {
        // Permissions play no part here, so a player who holds prisma.admin through this roster
        // still cannot appoint others.
        return sender instanceof ConsoleCommandSender || sender.isOp();
    }

    public void command(CommandSender sender, String[] args) {
        if (!mayAppoint(sender)) {
            send(sender, Lang.t("&cSolo un operatore o la console puo' nominare lo staff.",
                    "&cOnly an operator or the console can appoint staff."));
            return;
        }
        // args[0] is the staff word itself, so the action is at args[1] and the name at args[2];
        // for example "/prisma staff add Steve" gives {"staff","add","Steve"}, and a bare "/prisma
        // staff" lists.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        // Only add and remove need a name; any other word, a typo included, falls through to list
        // instead of an error.
        if ((action.equals("add") || action.equals("remove")) && args.length < 3) {
            send(sender, Lang.t("&cUso: /prisma staff add|remove <giocatore>",
                    "&cUsage: /prisma staff add|remove <player>"));
            return;
        }
        switch (action) {
            case "add" -> add(sender, args[2]);
            case "remove" -> remove(sender, args[2]);
            default -> list(sender);
        }
    }

    private void list(CommandSender sender) {
        List<StaffRoster.Member> members = roster.list();
        send(sender, Lang.t("&bStaff PrismaAC &7(nominati da un op): &f",
                "&bPrismaAC staff &7(appointed by an op): &f") + members.size());
        for (StaffRoster.Member m : members) {
            // Lookup by UUID finds only online players, so online members show in green and
            // offline ones in white.
            boolean online = Bukkit.getPlayer(m.uuid()) != null;
            send(sender, "&8- " + (online ? "&a" : "&f") + m.name()
                    + Lang.t(" &7da ", " &7by ") + m.by() + " &8" + m.since());
        }
        send(sender, Lang.t("&7/prisma staff add <giocatore> &8| &7/prisma staff remove <giocatore>",
                "&7/prisma staff add <player> &8| &7/prisma staff remove <player>"));
    }

    private void add(CommandSender sender, String name) {
        // Exact lookup among online players only, so an offline player cannot be appointed by
        // name.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            send(sender, Lang.t("&cIl giocatore deve essere online.", "&cThe player must be online."));
            return;
        }
        // A false result means the UUID is already listed and nothing else happens; the sender's
        // name is stored as the appointer.
        if (!roster.add(target.getUniqueId(), target.getName(), sender.getName())) {
            send(sender, "&e" + target.getName()
                    + Lang.t(" &7e' gia' staff.", " &7is already staff."));
            return;
        }
        // Must come after roster.add, because apply skips anyone not yet in the roster.
        apply(target);
        Audit.log(sender, "staff.add", target.getName(), "");
        // Se gli alert sono attivi di default, il promosso li riceve subito.
        if (plugin.getSettings().isAlertsByDefault()) {
            plugin.getAlertViewers().add(target.getUniqueId());
        }
        send(sender, "&a" + target.getName() + Lang.t(
                " &7ora e' staff di PrismaAC (comandi, menu, alert), senza op.",
                " &7is now PrismaAC staff (commands, menus, alerts), without op."));
        send(target, Lang.t("&bSei stato nominato staff di PrismaAC. &7Prova &f/prisma",
                "&bYou are now PrismaAC staff. &7Try &f/prisma"));
    }

    private void remove(CommandSender sender, String name) {
        Player target = Bukkit.getPlayerExact(name);
        // An offline target passes a null UUID, which leaves the typed name as the only thing the
        // roster can match on.
        StaffRoster.Member removed = roster.remove(target == null ? null : target.getUniqueId(), name);
        if (removed == null) {
            send(sender, "&e" + name + Lang.t(" &7non e' nello staff.", " &7is not staff."));
            return;
        }
        Audit.log(sender, "staff.remove", removed.name(), "");
        // Looks the player up by the stored UUID, not the typed name, so the player is still
        // detached when online under a different name.
        Player online = Bukkit.getPlayer(removed.uuid());
        if (online != null) {
            detach(online);
            // Non è più staff: via anche dagli alert (se non ha il nodo per altre vie).
            if (!online.hasPermission(NODE)) {
                plugin.getAlertViewers().remove(online.getUniqueId());
            }
        }
        send(sender, "&a" + removed.name()
                + Lang.t(" &7non e' piu' staff.", " &7is no longer staff."));
    }

    /**
     * Position 2 completes the action by prefix; position 3 offers online players not in the
     * roster for add, or roster names for remove, matched by case-insensitive prefix.
     */
    public List<String> tab(String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 2) {
            for (String action : List.of("add", "remove", "list")) {
                if (action.startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    out.add(action);
                }
            }
        } else if (args.length == 3) {
            String typed = args[2].toLowerCase(Locale.ROOT);
            if (args[1].equalsIgnoreCase("add")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!roster.contains(player.getUniqueId())
                            && player.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        out.add(player.getName());
                    }
                }
            } else if (args[1].equalsIgnoreCase("remove")) {
                for (StaffRoster.Member m : roster.list()) {
                    if (m.name().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        out.add(m.name());
                    }
                }
            }
        }
        return out;
    }

    private static void send(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
