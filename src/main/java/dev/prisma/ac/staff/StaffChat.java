/*
 * Relays private messages among online players with prisma.staffchat, echoes them to the console
 * and passes them on to the plugin's Discord bridge. Messages arrive three ways: as command
 * arguments, as chat starting with the prefix, or as any chat from a player whose UUID is in the
 * toggled set. The command adds and removes entries in that set, and the chat and quit handlers
 * read and clear it. The config fields are volatile because the chat handler runs off the main
 * thread.
 */
package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Chat privata dello staff. Si scrive in due modi:
 *  - con il prefisso in ogni messaggio (default "#"): #ciao a tutti
 *  - passando alla modalita' staffchat col comando: i messaggi normali
 *    vanno in staffchat finche' non si riscrive il comando.
 * La modalita' si azzera al logout.
 */
public final class StaffChat implements CommandExecutor, TabCompleter, Listener {

    private final PrismaPlugin plugin;
    /**
     * A concurrent set, because the asynchronous chat handler reads and removes entries while the
     * command and quit handlers change it on the main thread.
     */
    private final Set<UUID> toggled = ConcurrentHashMap.newKeySet();

    /**
     * volatile so that values set by load on the main thread are seen by the asynchronous chat
     * handler.
     */
    private volatile boolean enabled = true;
    private volatile String format = "&8[&cStaff&8] &f%player%&7: &f%message%";
    private volatile String prefix = "#";

    public StaffChat(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(FileConfiguration config) {
        enabled = config.getBoolean("staff-chat.enabled", true);
        format = config.getString("staff-chat.format", format);
        prefix = config.getString("staff-chat.prefix", "#");
    }

    /** Invia un messaggio a tutti i membri dello staff online. */
    public void send(String from, String message) {
        // %message% is replaced last and only in the format, so text a player types, even
        // "%player%", is never substituted again.
        String line = Text.color(format.replace("%player%", from))
                .replace("%message%", Text.color(message));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("prisma.staffchat")) {
                player.sendMessage(line);
            }
        }
        // The console gets a copy every time, even when no staff member is online.
        Bukkit.getConsoleSender().sendMessage(line);
        // Inoltra il messaggio anche su Discord.
        plugin.getStaff().getDiscord().staffChat(from, message);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!enabled) {
            Text.send(sender, Lang.t("&cLa chat staff e' spenta (/prisma settings -> Chat staff).",
                    "&cStaff chat is off (/prisma settings -> Staff chat)."));
            return true;
        }
        if (args.length == 0) {
            // Toggle mode exists only for players; the console with no arguments gets the usage
            // line.
            if (!(sender instanceof Player player)) {
                Text.send(sender, Lang.t("&cUso: /", "&cUsage: /") + StaffCommandLabels.label("pstaffchat")
                        + Lang.t(" <messaggio>", " <message>"));
                return true;
            }
            // Nessun argomento da un giocatore: attiva/disattiva la modalita'.
            if (toggled.remove(player.getUniqueId())) {
                Text.prefixed(sender, Lang.t("&7Chat staff &cdisattivata&7: "
                        + "scrivi di nuovo in chat normale.",
                        "&7Staff chat &cdisabled&7: your messages go to normal chat again."));
            } else {
                toggled.add(player.getUniqueId());
                Text.prefixed(sender, Lang.t("&7Chat staff &aattivata&7: tutto quello che scrivi "
                        + "va solo allo staff.", "&7Staff chat &aenabled&7: everything you write "
                        + "goes to staff only.") + " &8(/"
                        + StaffCommandLabels.label("pstaffchat") + Lang.t(" per uscire)", " to leave)"));
            }
            return true;
        }
        // The console is shown as "Console", and the arguments are joined with single spaces.
        send(sender instanceof Player ? sender.getName() : "Console", String.join(" ", args));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }

    /** Intercetta i messaggi col prefisso, o tutti se lo staff e' in modalita'. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!enabled) {
            return;
        }
        Player player = event.getPlayer();
        String message = event.getMessage();
        // A bare prefix such as "#" is not a staff message and goes to public chat; an empty
        // prefix turns the prefix route off.
        boolean prefixed = !prefix.isEmpty() && message.startsWith(prefix)
                && message.length() > prefix.length();
        if (!prefixed && !toggled.contains(player.getUniqueId())) {
            return;
        }
        // A player who lost the permission is taken out of toggle mode, and the event stays
        // uncancelled, so the message goes to public chat.
        if (!player.hasPermission("prisma.staffchat")) {
            toggled.remove(player.getUniqueId());
            return;
        }
        // Cancelled at LOW so the message never reaches public chat; later listeners with
        // ignoreCancelled skip it.
        event.setCancelled(true);
        // For example, "#  hello " becomes "hello"; in toggle mode the message is left as typed.
        String text = prefixed ? message.substring(prefix.length()).trim() : message;
        // The chat event is asynchronous, so sending is deferred to the main thread, where
        // Bukkit's player and console calls belong.
        Bukkit.getScheduler().runTask(plugin, () -> send(player.getName(), text));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Clears toggle mode so it never carries over to the next login.
        toggled.remove(event.getPlayer().getUniqueId());
    }

    public boolean isEnabled() {
        return enabled;
    }
}
