/*
 * Handles the /prisma admin command and its tab completion on a Bukkit server. onCommand first
 * checks prisma.admin and prints a help list when there are no arguments. Otherwise it turns the
 * first argument from a synonym into its canonical English name, lets ToolsCommand claim it, and
 * dispatches the rest through one switch. Most branches resolve an online player into PlayerData
 * with findData, ask a plugin service for text, and relay it through send, which turns '&' codes
 * into chat colours. Watch, unwatch, alts forget, record and reload write to Audit, and the
 * conditional ones do so only after they succeed. onTabComplete uses the same canonical naming, so
 * Italian and English forms complete and route alike.
 */
package dev.prisma.ac.command;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.client.ClientChannelService;
import dev.prisma.ac.compat.BukkitPlatform;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.menu.MainMenu;
import dev.prisma.ac.log.ToolText;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.mitigation.PlayerMitigation;
import dev.prisma.ac.staff.Audit;
import dev.prisma.ac.staff.StaffAppointments;
import dev.prisma.ac.staff.StaffCommandLabels;
import dev.prisma.ac.staff.Watchlist;
import dev.prisma.ac.sus.SusMenu;
import dev.prisma.ac.sus.SuspicionService;
import dev.prisma.ac.util.Clock;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PrismaCommand implements CommandExecutor, TabCompleter {

    /**
     * Canonical English names offered when completing the first word; onTabComplete shows each one
     * either in its localized form from shown or as itself. onCommand never reads this list, so a
     * new name here also needs a switch case or a ToolsCommand handler before it does anything.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "alerts", "debug", "info", "record", "reload", "settings", "test", "sus", "logs", "stats",
            "fp", "confirm", "tuning", "exempt", "replay", "modcheck", "esp", "watch", "unwatch",
            "watchlist", "alts", "physics", "channels", "staff", "audit", "target");

    /** Sinonimi (italiani e altri) -> nome canonico del sottocomando. */
    private static final java.util.Map<String, String> ALIASES = java.util.Map.ofEntries(
            java.util.Map.entry("fisica", "physics"),
            java.util.Map.entry("canali", "channels"),
            java.util.Map.entry("vero", "confirm"),
            java.util.Map.entry("giusto", "confirm"),
            java.util.Map.entry("taratura", "tuning"),
            java.util.Map.entry("precisione", "tuning"),
            java.util.Map.entry("falso", "fp"),
            java.util.Map.entry("storico", "logs"),
            java.util.Map.entry("log", "logs"),
            java.util.Map.entry("statistiche", "stats"),
            java.util.Map.entry("esenta", "exempt"),
            java.util.Map.entry("registro", "audit"),
            java.util.Map.entry("bersaglio", "target"),
            java.util.Map.entry("impostazioni", "settings"),
            java.util.Map.entry("gui", "settings"),
            java.util.Map.entry("menu", "settings"));

    /** Nome canonico del sottocomando digitato, anche se scritto come sinonimo. */
    static String canonical(String typed) {
        // Lower-cases with Locale.ROOT so the result does not depend on the server's default
        // locale. A word that is not a synonym passes through lower-cased, so "INFO" becomes
        // "info" and "Fisica" becomes "physics".
        String sub = typed.toLowerCase(java.util.Locale.ROOT);
        return ALIASES.getOrDefault(sub, sub);
    }

    /** Come appare da digitare, nella lingua scelta; l'altra forma resta come sinonimo. */
    private static final java.util.Map<String, String> ITALIAN_NAMES = java.util.Map.of(
            "physics", "fisica",
            "channels", "canali",
            "confirm", "vero",
            "tuning", "taratura",
            "audit", "registro",
            "target", "bersaglio");

    /**
     * Lang.t gets the Italian form first (the English name itself when ITALIAN_NAMES has no entry)
     * and the English name second. So shown("physics") gives "fisica" in Italian and "physics" in
     * English, while shown("info") is "info" either way.
     */
    static String shown(String sub) {
        return Lang.t(ITALIAN_NAMES.getOrDefault(sub, sub), sub);
    }

    /**
     * Every service (data manager, staff, recorder, visibility, suspicion and the rest) is fetched
     * from here at the moment a branch runs. A branch therefore sees whatever the plugin returns
     * then, including null for the services it null-checks.
     */
    private final PrismaPlugin plugin;
    /**
     * Built once in the constructor. It is offered each first argument before the switch in
     * onCommand and before the local rules in onTabComplete, and it also gets the first say on
     * alerts.
     */
    private final ToolsCommand tools;

    /**
     * The ToolsCommand is built from the same plugin, so both executors reach the same services.
     */
    public PrismaCommand(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.tools = new ToolsCommand(plugin);
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the command's usage text; each
     * failure sends its own message instead. The permission check comes before everything else, so
     * without prisma.admin not even the help list is shown.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("prisma.admin")) {
            send(sender, Lang.t("&cNon hai il permesso.", "&cYou don't have permission."));
            return true;
        }
        // With no arguments the help list is printed. Each line goes through Lang.t so the
        // subcommand names appear in the chosen language's form. The moderation command labels
        // come from StaffCommandLabels.label rather than being written out here.
        if (args.length == 0) {
            send(sender, "&8&m--------------------");
            send(sender, Lang.t("&b/prisma alerts &8- &7attiva o disattiva gli alert", "&b/prisma alerts &8- &7turn alerts on or off"));
            send(sender, Lang.t("&b/prisma debug <player> &8- &7osserva i buffer in tempo reale", "&b/prisma debug <player> &8- &7watch the buffers in real time"));
            send(sender, Lang.t("&b/prisma info <player> &8- &7sensibilita', VL, stato", "&b/prisma info <player> &8- &7sensitivity, VL, status"));
            send(sender, Lang.t("&b/prisma reload &8- &7ricarica la config", "&b/prisma reload &8- &7reload the config"));
            send(sender, Lang.t("&b/prisma watch <player> [motivo] &8- &7sorvegliato: avviso all'ingresso, registrazione, bot di prova", "&b/prisma watch <player> [reason] &8- &7watched player: notice on join, recording, test bot"));
            send(sender, Lang.t("&b/prisma unwatch <player> &8| &b/prisma watchlist &8- &7toglie, elenca", "&b/prisma unwatch <player> &8| &b/prisma watchlist &8- &7remove, list"));
            send(sender, Lang.t("&b/prisma alts <player> &8- &7account visti dallo stesso indirizzo (bannati in rosso)", "&b/prisma alts <player> &8- &7accounts seen from the same address (banned in red)"));
            send(sender, Lang.t("&b/prisma fisica <player> &8- &7il motore esatto: tick giudicati, scarti, perche' non giudica",
                    "&b/prisma physics <player> &8- &7the exact engine: judged ticks, offsets, why it doesn't judge"));
            send(sender, Lang.t("&b/prisma settings &8- &7tutte le impostazioni in un menu",
                    "&b/prisma settings &8- &7all the settings in one menu"));
            // The staff line appears only to senders that StaffAppointments.mayAppoint accepts;
            // the text itself names ops and the console.
            if (StaffAppointments.mayAppoint(sender)) {
                send(sender, Lang.t("&b/prisma staff add|remove|list &8- &7nomina staff chi non e' op (solo op e console)",
                        "&b/prisma staff add|remove|list &8- &7appoint staff who are not op (ops and console only)"));
            }
            send(sender, Lang.t("&b/prisma test <player> <autototem|knockback|bot|lure> &8- &7prova attiva (lure: esca invisibile per aimbot e aim assist)",
                    "&b/prisma test <player> <autototem|knockback|bot|lure> &8- &7active test (lure: invisible decoy for aimbots and aim assists)"));
            send(sender, Lang.t("&b/prisma bersaglio [lento|normale|veloce] [secondi] | stop &8- &7zombie che fa strafe attorno a te: prova la mira senza un secondo giocatore",
                    "&b/prisma target [slow|normal|fast] [seconds] | stop &8- &7zombie strafing around you: try the aim without a second player"));
            send(sender, Lang.t("&b/bot check <player> &8- &7bot invisibile sopra la nuca: solo un killaura lo colpisce",
                    "&b/bot check <player> &8- &7invisible bot above the player's head: only a killaura hits it"));
            send(sender, "&b/" + StaffCommandLabels.label("pban")
                    + Lang.t(" <player> &8- &7menu ban (suggeriti o inventato) &8| &b/",
                            " <player> &8- &7ban menu (suggested or custom) &8| &b/")
                    + StaffCommandLabels.label("punban") + " &8| &b/" + StaffCommandLabels.label("pkick"));
            send(sender, "&b/" + StaffCommandLabels.label("pstaffchat")
                    + Lang.t(" &8- &7chat staff &8| &b/", " &8- &7staff chat &8| &b/")
                    + StaffCommandLabels.label("pfreeze")
                    + Lang.t(" <player> &8- &7blocca per un controllo", " <player> &8- &7freeze for an inspection"));
            send(sender, Lang.t("&b/banwave &8- &7coda dei ban che partono tutti insieme (se accesa)",
                    "&b/banwave &8- &7queue of bans that go out all at once (if enabled)"));
            send(sender, Lang.t("&b/prisma sus &8- &7la sus list (anche &f/sus&7)", "&b/prisma sus &8- &7the sus list (also &f/sus&7)"));
            send(sender, "&b/" + StaffCommandLabels.label("pvanish")
                    + Lang.t(" &8- &7sparisci per i giocatori, anche dalla tab",
                            " &8- &7disappear for players, tab list included"));
            send(sender, Lang.t("&b/prisma logs <player> [check] &8- &7storico dei flag, anche offline",
                    "&b/prisma logs <player> [check] &8- &7flag history, offline players too"));
            send(sender, Lang.t("&b/prisma stats &8- &7quanti giocatori segnala ogni check (taratura)",
                    "&b/prisma stats &8- &7how many players each check flags (tuning)"));
            send(sender, Lang.t("&b/prisma taratura [check] &8- &7precisione dai voti [V]/[F] sugli alert e soglie da alzare",
                    "&b/prisma tuning [check] &8- &7precision from the [V]/[F] votes on alerts and thresholds to raise"));
            send(sender, Lang.t("&b/prisma vero|fp <player> <check> &8- &7l'avviso era giusto / un falso positivo",
                    "&b/prisma confirm|fp <player> <check> &8- &7the alert was right / a false positive"));
            send(sender, Lang.t("&b/prisma alerts mute|focus <player> &8- &7silenzia o segui un giocatore",
                    "&b/prisma alerts mute|focus <player> &8- &7mute or follow a player"));
            send(sender, Lang.t("&b/prisma exempt <player> <check|*> <s> &8- &7esenzione a tempo",
                    "&b/prisma exempt <player> <check|*> <s> &8- &7timed exemption"));
            send(sender, Lang.t("&b/prisma registro [staff|giocatore|azione] &8- &7chi dello staff ha fatto cosa",
                    "&b/prisma audit [staff|player|action] &8- &7who in the staff did what"));
            send(sender, Lang.t("&b/prisma replay <player> &8- &7salva gli ultimi secondi come prova",
                    "&b/prisma replay <player> &8- &7save the last seconds as evidence"));
            send(sender, Lang.t("&b/prisma modcheck <player> &8- &7rifa' subito il controllo del client (cartello)",
                    "&b/prisma modcheck <player> &8- &7rerun the client check (sign) right now"));
            send(sender, Lang.t("&b/prisma canali [player|azzera] &8- &7brand e canali dei client: statistiche o dettaglio",
                    "&b/prisma channels [player|reset] &8- &7client brands and channels: statistics or details"));
            send(sender, "&8&m--------------------");
            return true;
        }

        // The canonical name is written back into args[0]. ToolsCommand and every branch that
        // passes args on (staff, target) therefore see "physics" even when "fisica" was typed.
        String sub = canonical(args[0]);
        args[0] = sub;

        // I sottocomandi gestiti da ToolsCommand hanno la precedenza.
        if (tools.handle(sub, sender, args)) {
            // A true result means ToolsCommand has taken the name, whatever it did with it, and no
            // case below runs for it.
            return true;
        }

        // Synonyms are already canonical at this point, so each case only has to match the English
        // form.
        switch (sub) {
            case "alerts": {
                // ToolsCommand.alerts gets the arguments first. Only when it returns false does
                // the plain form toggle this sender's own alerts.
                if (tools.alerts(sender, args)) {
                    return true;
                }
                if (!(sender instanceof Player player)) {
                    send(sender, Lang.t("&cSolo in gioco.", "&cIn-game only."));
                    return true;
                }
                // remove also serves as the membership test: it returns true when the UUID was
                // present, which turns alerts off; otherwise the UUID is added. Running the
                // command twice returns to the starting state.
                if (plugin.getAlertViewers().remove(player.getUniqueId())) {
                    send(sender, Lang.t("&7Alert &cdisattivati&7.", "&7Alerts &cdisabled&7."));
                } else {
                    plugin.getAlertViewers().add(player.getUniqueId());
                    send(sender, Lang.t("&7Alert &aattivati&7.", "&7Alerts &aenabled&7."));
                }
                return true;
            }

            case "debug": {
                if (!(sender instanceof Player player)) {
                    send(sender, Lang.t("&cSolo in gioco.", "&cIn-game only."));
                    return true;
                }
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /prisma debug <giocatore>", "&cUsage: /prisma debug <player>"));
                    return true;
                }
                // The target must be online, because findData resolves only exact names of online
                // players.
                PlayerData target = findData(args[1]);
                if (target == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                // Toggles the sender's UUID in the target's own debug viewer set. Several staff
                // can watch the same player, and each one switches only their own view.
                if (target.getDebugViewers().remove(player.getUniqueId())) {
                    send(sender, Lang.t("&7Debug su &f", "&7Debug on &f") + target.getName() + Lang.t(" &cdisattivato&7.", " &cdisabled&7."));
                } else {
                    target.getDebugViewers().add(player.getUniqueId());
                    send(sender, Lang.t("&7Debug su &f", "&7Debug on &f") + target.getName() + Lang.t(" &aattivato&7.", " &aenabled&7."));
                }
                return true;
            }

            case "modcheck": {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /prisma modcheck <giocatore>", "&cUsage: /prisma modcheck <player>"));
                    return true;
                }
                PlayerData mod = findData(args[1]);
                // A missing mod-check service gets the same not-found reply as a missing player.
                if (mod == null || plugin.getModCheck() == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                // recheck only queues the check and nothing waits for it here. The reply points to
                // /prisma info, where describe reports the outcome.
                plugin.getModCheck().recheck(mod.getUuid());
                send(sender, Lang.t("&7Controllo client di &f", "&7Client check of &f") + mod.getName()
                        + Lang.t(" &7rimesso in coda: esito con &f/prisma info ", " &7queued again: result with &f/prisma info ")
                        + mod.getName());
                return true;
            }

            case "watch": {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /prisma watch <giocatore> [motivo]", "&cUsage: /prisma watch <player> [reason]"));
                    return true;
                }
                // Everything after the name becomes the reason, joined with single spaces:
                // "/prisma watch Steve fast hits" gives "fast hits". With only a name the reason
                // is empty, and the reply leaves out the bracketed part.
                String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
                // add returns an error text or null. The Audit entry and the confirmation are sent
                // only on null.
                String error = plugin.getStaff().getWatchlist().add(args[1], sender.getName(), reason);
                if (error != null) {
                    send(sender, "&c" + error);
                } else {
                    Audit.log(sender, "watch", args[1], reason);
                    send(sender, "&6[S] &f" + args[1] + Lang.t(" &7e' sorvegliato", " &7is now watched")
                            + (reason.isEmpty() ? "" : " &8(" + reason + ")")
                            + Lang.t("&7: avviso quando entra, registrazione, bot di prova mentre combatte.",
                                    "&7: notice when they join, recording, test bot while they fight."));
                }
                return true;
            }

            case "unwatch": {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /prisma unwatch <giocatore>", "&cUsage: /prisma unwatch <player>"));
                    return true;
                }
                // remove returns the stored entry or null. The audit and the reply use the entry's
                // stored name, so the spelling saved at watch time is shown rather than what was
                // typed now.
                Watchlist.Entry removed = plugin.getStaff().getWatchlist().remove(args[1]);
                if (removed != null) {
                    Audit.log(sender, "unwatch", removed.name(), "");
                }
                send(sender, removed == null ? "&c" + args[1] + Lang.t(" non era sorvegliato.", " was not watched.")
                        : "&7" + removed.name() + Lang.t(" non e' piu' sorvegliato.", " is no longer watched."));
                return true;
            }

            case "alts": {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /prisma alts <giocatore> | /prisma alts forget <giocatore>",
                            "&cUsage: /prisma alts <player> | /prisma alts forget <player>"));
                    return true;
                }
                // The forget form needs three arguments. "/prisma alts forget" on its own falls
                // through and looks up a player literally named forget.
                if (args[1].equalsIgnoreCase("forget") && args.length >= 3) {
                    int removed = plugin.getStaff().getAlts().forget(args[2]);
                    // forget returns a negative value for a name never seen. Zero or more counts
                    // as a deletion and is audited, even at zero; removed = 3, for example, logs
                    // "3 fingerprints".
                    if (removed >= 0) {
                        Audit.log(sender, "alts.forget", args[2], removed + Lang.t(" impronte", " fingerprints"));
                    }
                    send(sender, removed < 0
                            ? "&c" + args[2] + Lang.t(" non e' mai stato visto.", " has never been seen.")
                            : Lang.t("&7Cancellate le voci di &f", "&7Deleted the entries of &f") + args[2] + " &7(" + removed
                                    + Lang.t(" impronte).", " fingerprints)."));
                    return true;
                }
                List<String> lines = plugin.getStaff().getAlts().lines(args[1]);
                // A null list means the name has no record at all. An empty list still prints the
                // header with a count of 0 and no lines after it.
                if (lines == null) {
                    send(sender, "&c" + args[1]
                            + Lang.t(" non e' mai stato visto (o e' piu' vecchio della conservazione).",
                                    " has never been seen (or is older than the retention period)."));
                    return true;
                }
                send(sender, Lang.t("&7Account visti dallo stesso indirizzo di &f", "&7Accounts seen from the same address as &f")
                        + args[1] + "&7: &f" + lines.size()
                        + Lang.t(" &8(stesso indirizzo non vuol dire stessa persona)", " &8(same address does not mean same person)"));
                for (String line : lines) {
                    send(sender, line);
                }
                return true;
            }

            case "watchlist": {
                List<String> lines = plugin.getStaff().getWatchlist().lines();
                // The count and entries are printed whether or not isEnabled is true; a disabled
                // watchlist only adds a note to the header.
                send(sender, Lang.t("&6Sorvegliati &8(", "&6Watched &8(") + lines.size() + ")"
                        + (plugin.getStaff().getWatchlist().isEnabled() ? "" : Lang.t(" &c- spenti nel config (watchlist.enabled)", " &c- disabled in the config (watchlist.enabled)")));
                for (String line : lines) {
                    send(sender, line);
                }
                // The hint follows the header, which has already shown (0).
                if (lines.isEmpty()) {
                    send(sender, Lang.t("&7Nessuno. Aggiungi con &f/prisma watch <player> [motivo]",
                            "&7None. Add one with &f/prisma watch <player> [reason]"));
                }
                return true;
            }

            case "esp": {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /prisma esp <giocatore>", "&cUsage: /prisma esp <player>"));
                    return true;
                }
                // This branch needs the live Player rather than PlayerData, because diagnose is
                // given the viewer itself. The name must be exact and the player online.
                Player viewer = plugin.getServer().getPlayerExact(args[1]);
                if (viewer == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                if (plugin.getVisibility() == null) {
                    send(sender, Lang.t("&cAnti-ESP non avviato.", "&cAnti-ESP not started."));
                    return true;
                }
                for (String line : plugin.getVisibility().diagnose(viewer, 14)) {
                    send(sender, line);
                }
                return true;
            }

            case "physics": {
                if (args.length < 2) {
                    send(sender, ToolText.physicsUsage());
                    return true;
                }
                // ToolText builds both the usage line and the report, so the wording lives there.
                PlayerData phys = findData(args[1]);
                if (phys == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                for (String line : ToolText.physics(phys)) {
                    send(sender, line);
                }
                return true;
            }

            case "target":
                // Only an in-game sender can run this. The cast below relies on this check.
                if (!(sender instanceof Player)) {
                    send(sender, Lang.t("&cSolo in gioco.", "&cIn-game only."));
                    return true;
                }
                if (plugin.getStrafeTargets() == null) {
                    send(sender, Lang.t("&cNon disponibile.", "&cNot available."));
                    return true;
                }
                // The full args go to the strafe-target handler with args[0] already canonical.
                // This branch never reads the speed, seconds or stop words listed in the help.
                plugin.getStrafeTargets().handle((Player) sender, args);
                return true;

            case "channels": {
                // Null when either the staff service or its channel service is missing; both cases
                // get the same not-available reply.
                ClientChannelService channels = plugin.getStaff() == null ? null : plugin.getStaff().getChannels();
                if (channels == null) {
                    send(sender, Lang.t("&cNon disponibile.", "&cNot available."));
                    return true;
                }
                send(sender, "&8&m--------------------");
                if (args.length < 2) {
                    for (String line : channels.statsLines()) {
                        send(sender, line);
                    }
                } else if (args[1].equalsIgnoreCase("reset") || args[1].equalsIgnoreCase("azzera")) {
                    channels.resetStats();
                    send(sender, Lang.t("&7Statistiche di brand e canali azzerate (channels.log resta).",
                            "&7Brand and channel statistics reset (channels.log is kept)."));
                } else {
                    // Any other second word is taken as a player name, and the per-player channel
                    // lines are keyed by that player's UUID.
                    PlayerData who = findData(args[1]);
                    if (who == null) {
                        send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                        return true;
                    }
                    send(sender, Lang.t("&7Brand e canali di &f", "&7Brand and channels of &f") + who.getName());
                    for (String line : channels.playerLines(who.getUuid())) {
                        send(sender, line);
                    }
                }
                return true;
            }

            case "info": {
                if (args.length < 2) {
                    send(sender, Lang.t("&cUso: /prisma info <giocatore>", "&cUsage: /prisma info <player>"));
                    return true;
                }
                PlayerData data = findData(args[1]);
                if (data == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                send(sender, "&8&m--------------------");
                send(sender, Lang.t("&7Giocatore: &f", "&7Player: &f") + data.getName());
                // Sensitivity is shown in one of three states, tested in this order. Locked prints
                // a percent rounded to a whole number (49.6 shows as 50%) and the quantum to six
                // decimals. Unquantized input comes next, and anything else is still learning and
                // shows its sample count.
                if (data.getSensitivity().isLocked()) {
                    send(sender, Lang.t("&7Sensibilita': &a", "&7Sensitivity: &a")
                            + (int) Math.round(data.getSensitivity().getPercent()) + "%"
                            + Lang.t(" &8(quanto ", " &8(quantum ")
                            + MathUtil.round(data.getSensitivity().getQuantum(), 6)
                            + Lang.t(" gradi/scatto)", " degrees/step)"));
                } else if (data.getSensitivity().isUnquantized()) {
                    // Input non quantizzato: condizione diversa dall'apprendimento ancora aperto.
                    send(sender, Lang.t("&7Sensibilita': &einput non quantizzato", "&7Sensitivity: &enon-quantized input"));
                    send(sender, Lang.t("  &8trackpad, controller o raw input disattivato",
                            "  &8trackpad, controller or raw input disabled"));
                    send(sender, Lang.t("  &8il check quantization e' spento per lui", "  &8the quantization check is off for them"));
                } else {
                    send(sender, Lang.t("&7Sensibilita': &7in apprendimento &8(", "&7Sensitivity: &7learning &8(")
                            + data.getSensitivity().getSamples() + Lang.t(" campioni)", " samples)"));
                }
                if (plugin.getModCheck() != null) {
                    send(sender, Lang.t("&7Controllo client: &f", "&7Client check: &f") + plugin.getModCheck().describe(data.getUuid()));
                }
                if (plugin.getStaff() != null) {
                    for (String line : plugin.getStaff().getChannels().infoLines(data.getUuid())) {
                        send(sender, line);
                    }
                }
                send(sender, Lang.t("&7Telecamera cinematica: &f", "&7Cinematic camera: &f") + data.getCinematic().describe());
                send(sender, Lang.t("&7In combattimento: &f", "&7In combat: &f") + data.isInCombat(3000L));
                // The time since the last hit is printed only when at least one hit was seen. It
                // is in whole seconds by integer division, so 2999 ms since getLastAttack shows as
                // 2 s.
                long hits = data.getHitsSeen();
                send(sender, Lang.t("&7Colpi visti: &f", "&7Hits seen: &f") + hits
                        + (hits == 0 ? "" : Lang.t(" &8(l'ultimo ", " &8(the last one ")
                                + ((Clock.millis() - data.getLastAttack()) / 1000L) + Lang.t(" s fa)", " s ago)")));
                String watched = plugin.getStaff().getWatchlist().describe(data.getUuid());
                if (watched != null) {
                    send(sender, Lang.t("&7Sorvegliato: ", "&7Watched: ") + watched);
                }
                String reports = plugin.getStaff().getReports().describe(data.getUuid());
                if (reports != null) {
                    send(sender, Lang.t("&7Segnalazioni: ", "&7Reports: ") + reports);
                }
                String alts = plugin.getStaff().getAlts().describe(data.getUuid());
                if (alts != null) {
                    send(sender, Lang.t("&7Account dallo stesso indirizzo: ", "&7Accounts from the same address: ") + alts
                            + " &8(/prisma alts " + data.getName() + ")");
                }
                send(sender, Lang.t("&7Bersaglio noto: &f", "&7Known target: &f") + data.hasTarget());
                send(sender, "&7Ping: &f" + data.getTransactionPing() + "ms");
                // A TCP value of zero or less counts as unmeasured and prints the fallback text.
                // When it is measured, a NaN excess leaves out the client-added part; tcp = 84.6
                // with extra = 12.3 reads 85ms, with 12ms added by the client.
                double tcp = data.getFakeLagCheck().getLastTcpMs();
                double extra = data.getFakeLagCheck().getLastExcessMs();
                send(sender, Lang.t("&7Ping di rete (TCP): ", "&7Network ping (TCP): ")
                        + (tcp > 0
                                ? "&f" + Math.round(tcp) + "ms"
                                        + (Double.isNaN(extra) ? ""
                                                : Lang.t(" &8(il client aggiunge ", " &8(the client adds ") + Math.round(extra) + "ms)")
                                : Lang.t("&8non misurabile (Windows, proxy o Bedrock)",
                                        "&8not measurable (Windows, proxy or Bedrock)")));
                // describeGate is given the current Clock.millis(), so pause durations are
                // measured against the same clock as the other ages on this screen.
                send(sender, Lang.t("&7Check fermati: ", "&7Checks paused: ") + ToolsCommand.describeGate(data, Clock.millis()));
                send(sender, "&7Keepalive: " + ToolsCommand.describePing(data));
                send(sender, Lang.t("&7VL totale: &f", "&7Total VL: &f") + MathUtil.round(data.getTotalVl(), 1));
                // These lines appear only when the suspicion service exists. The colour, the
                // rounded score and the level all come from the same score value.
                if (plugin.getSuspicion() != null) {
                    double score = plugin.getSuspicion().scoreOf(data.getUuid());
                    send(sender, Lang.t("&7Sospetto (sus list): ", "&7Suspicion (sus list): ")
                            + plugin.getSuspicion().color(score) + SuspicionService.round(score)
                            + " &8(" + plugin.getSuspicion().level(score) + ")");
                }
                // The sample array must hold at least four counters, printed in index order:
                // instant, delayed, ignored, close swings.
                int[] trigger = data.getTriggerBotCheck().getSample();
                send(sender, Lang.t("&7Triggerbot, campione in corso: &f", "&7Triggerbot, current sample: &f")
                        + trigger[0] + Lang.t(" &7istantanei, &f", " &7instant, &f") + trigger[1]
                        + Lang.t(" &7in ritardo, &f", " &7delayed, &f") + trigger[2]
                        + Lang.t(" &7ignorati, &f", " &7ignored, &f") + trigger[3]
                        + Lang.t(" &7swing vicini", " &7close swings"));
                // back[0] counts clean hits and back[1] hits on old positions, with held-back
                // combos shown as back[2]/back[3]. A negative idle median prints ?, otherwise it
                // is rounded to whole milliseconds.
                int[] back = data.getBacktrackCheck().getStats();
                double idleMs = data.getBacktrackCheck().getIdleMedian();
                send(sender, "&7Backtrack: &f" + back[0] + Lang.t(" &7colpi puliti, &f", " &7clean hits, &f")
                        + back[1] + Lang.t(" &7su posizioni vecchie; combo trattenute &f", " &7on old positions; combos held back &f")
                        + back[2] + "/" + back[3] + Lang.t("&7; ritardo a riposo &f", "&7; idle delay &f")
                        + (idleMs < 0 ? "?" : Math.round(idleMs) + " ms"));
                // A negative protocol means unknown and prints ?. isModernClient is tested before
                // isLegacyCombatClient, so a client matching both gets the modern note, and one
                // matching neither is labelled old.
                int protocol = data.getClientProtocol();
                send(sender, "&7Client: &f" + (protocol < 0 ? "?" : Lang.t("protocollo ", "protocol ") + protocol)
                        + (data.isModernClient() ? Lang.t(" &8(1.21.2+: fine del tick e tasti)",
                                " &8(1.21.2+: tick end and keys)")
                                : data.isLegacyCombatClient() ? " &e(1.8 via ViaVersion)"
                                        : Lang.t(" &e(vecchio, via ViaVersion)", " &e(old, via ViaVersion)")));
                // vel is read as count/total pairs: vel[1]/vel[0] for A, vel[3]/vel[2] for B,
                // vel[5]/vel[4] for D and vel[7]/vel[6] for E. vel[8] and vel[9] stand alone, so
                // the array needs ten entries. C comes from the backtrack check's knockback window
                // as kbWin[1]/kbWin[0].
                int[] vel = data.getVelocityCheck().getStats();
                int[] kbWin = data.getBacktrackCheck().getKnockbackWindowStats();
                send(sender, "&7Knockback: &f" + vel[1] + "/" + vel[0] + Lang.t(" &7non presi (A), frenate &f", " &7not taken (A), reduced &f")
                        + vel[3] + "/" + vel[2] + Lang.t(" &7tick (B), trattenute &f", " &7ticks (B), held back &f")
                        + kbWin[1] + "/" + kbWin[0] + Lang.t(" &7(C), salti nel tick esatto &f", " &7(C), jumps on the exact tick &f")
                        + vel[5] + "/" + vel[4] + " &7(D)");
                send(sender, Lang.t("&7Esplosioni: &f", "&7Explosions: &f") + vel[7] + "/" + vel[6]
                        + Lang.t(" &7non prese (E); spinte forzate: &f", " &7not taken (E); forced pushes: &f")
                        + vel[8] + Lang.t(" &7(chieste ", " &7(requested ") + vel[9] + Lang.t("), vantaggio &f", "), advantage &f")
                        + MathUtil.round(data.getVelocityCheck().getAdvantage(), 2));
                // Keepsprint, mace and reach B use the same order: index 1 over index 0. Each
                // array must have at least two entries.
                int[] ks = data.getKeepSprintCheck().getStats();
                int[] mace = data.getMaceCheck().getStats();
                int[] reachB = data.getReachCheck().getStatsB();
                send(sender, "&7Keepsprint: &f" + ks[1] + "/" + ks[0] + Lang.t(" &7colpi senza rallentare; mazza: &f", " &7hits without slowing down; mace: &f")
                        + mace[1] + "/" + mace[0] + Lang.t(" &7colpi con caduta finta; reach B: &f", " &7hits with a fake fall; reach B: &f")
                        + reachB[1] + "/" + reachB[0] + Lang.t(" &7colpi oltre la portata", " &7hits beyond reach"));
                send(sender, Lang.t("&7VL punizioni: &f", "&7Punishment VL: &f") + MathUtil.round(data.getPunishVl(), 1)
                        + (plugin.getPunishments().isDryRun() ? Lang.t(" &8(prova a vuoto)", " &8(dry run)") : ""));
                // The remaining block time is printed raw, in milliseconds, and only while attacks
                // are blocked.
                if (data.areAttacksBlocked()) {
                    send(sender, Lang.t("&7Colpi annullati: &cSI &8(", "&7Hits cancelled: &cYES &8(") + data.getAttackBlockRemaining() + "ms)");
                }
                // Correzioni del movimento: setback, blocchi annullati, spostamenti
                // impossibili e ultima posizione sicura.
                PlayerMitigation m = data.getMitigation();
                // A null position from getSafe prints none. Otherwise it prints x, y and z to one
                // decimal and the age in whole seconds, clamped at 0 by Math.max so a getSafeAt
                // later than Clock.millis() never shows a negative age.
                double[] safe = m.getSafe();
                send(sender, Lang.t("&7Correzioni: &f", "&7Corrections: &f") + m.getSetbacks()
                        + Lang.t(" &7riportato indietro, &f", " &7setbacks, &f") + m.getBlocksCancelled()
                        + Lang.t(" &7blocchi annullati, &f", " &7blocks cancelled, &f") + m.getInstant()
                        + Lang.t(" &7spostamenti impossibili; posizione sicura: ", " &7impossible moves; safe position: ") + (safe == null ? Lang.t("&8nessuna", "&8none")
                                : "&f" + MathUtil.round(safe[0], 1) + " " + MathUtil.round(safe[1], 1)
                                        + " " + MathUtil.round(safe[2], 1)
                                        + " &8(" + Math.max(0L, (Clock.millis() - m.getSafeAt()) / 1000L)
                                        + Lang.t(" s fa)", " s ago)")));
                // One line per check, with the buffer to two decimals and the violations cast to
                // int, so 3.9 shows as 3.
                for (Check check : data.getChecks()) {
                    send(sender, "  &8- &b" + check.getName() + " &7buffer &f"
                            + MathUtil.round(check.getBuffer(), 2)
                            + " &7flag &f" + (int) check.getViolations());
                }
                send(sender, "&8&m--------------------");
                return true;
            }

            case "record": {
                // Three arguments are needed even to stop, because off is the third one.
                if (args.length < 3) {
                    send(sender, Lang.t("&cUso: /prisma record <giocatore> <legit|cheat|off>", "&cUsage: /prisma record <player> <legit|cheat|off>"));
                    return true;
                }
                PlayerData player = findData(args[1]);
                if (player == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                // off first calls forgetRecording on the watchlist, then stops the recorder. stop
                // returns the saved file, or null when nothing was running, and only a saved file
                // is audited.
                if (args[2].equalsIgnoreCase("off")) {
                    plugin.getStaff().getWatchlist().forgetRecording(player.getUuid());
                    File saved = plugin.getRecorder().stop(player.getUuid());
                    if (saved == null) {
                        send(sender, Lang.t("&cNon stava registrando.", "&cNo recording was running."));
                    } else {
                        Audit.log(sender, "record.stop", player.getName(), saved.getName());
                        send(sender, Lang.t("&aTraccia salvata: &f", "&aTrace saved: &f") + saved.getName());
                    }
                    return true;
                }
                // While a recording runs, this path refuses to start another one for the same
                // player and names the command that stops it.
                if (plugin.getRecorder().isRecording(player.getUuid())) {
                    send(sender, Lang.t("&cSta gia' registrando. Fermala con &f/prisma record ", "&cAlready recording. Stop it with &f/prisma record ") + player.getName() + " off");
                    return true;
                }
                // args[2] is passed to start as given, and the returned file's name goes into both
                // the audit and the reply.
                File file = plugin.getRecorder().start(player, args[2]);
                Audit.log(sender, "record", player.getName(), file.getName());
                send(sender, Lang.t("&aRegistrazione di &f", "&aRecording of &f") + player.getName()
                        + Lang.t(" &aavviata: &f", " &astarted: &f") + file.getName());
                send(sender, Lang.t("&7Falla giocare almeno 20-30 minuti, poi ferma con &foff&7.",
                        "&7Let them play for at least 20-30 minutes, then stop with &foff&7."));
                return true;
            }

            case "staff":
                // The whole args array, with args[0] set to "staff", goes to the appointment
                // service, which does its own parsing.
                plugin.getAppointments().command(sender, args);
                return true;

            case "settings":
            case "gui":
            case "menu":
            case "impostazioni": {
                if (!(sender instanceof Player player)) {
                    send(sender, Lang.t("&cSolo in gioco.", "&cIn-game only."));
                    return true;
                }
                // A new MainMenu is built for each opening and bound to this plugin and player.
                new MainMenu(plugin, player).open();
                return true;
            }

            case "test": {
                if (args.length < 3) {
                    send(sender, Lang.t("&cUso: /prisma test <giocatore> <autototem|knockback|bot>",
                            "&cUsage: /prisma test <player> <autototem|knockback|bot>"));
                    return true;
                }
                // The tested player must be online under the exact name. The starter's UUID goes
                // to start when a player ran the command, and null from the console.
                Player tester = org.bukkit.Bukkit.getPlayerExact(args[1]);
                if (tester == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                String refused = plugin.getStaff().getTests().start(args[2], tester,
                        sender instanceof Player p ? p.getUniqueId() : null, false);
                // start returns a refusal text or null. On success only a non-player sender gets a
                // notice here.
                if (refused != null) {
                    send(sender, "&c" + refused);
                } else if (!(sender instanceof Player)) {
                    send(sender, Lang.t("&7Prova avviata: il risultato arriva nel log e allo staff con gli alert.",
                            "&7Test started: the result goes to the log and to staff with the alerts."));
                }
                return true;
            }

            case "reload":
                // Salva prima le modifiche del menu ancora in attesa, cosi' la ricarica non le perde.
                if (plugin.getStaff() != null) {
                    plugin.getStaff().getEditor().flushSave();
                }
                // The config file is re-read only after the pending edits are saved. Settings and
                // each service then load from the fresh config, in this order.
                plugin.reloadConfig();
                BukkitPlatform.loadSettings(plugin.getSettings(), plugin.getConfig());
                plugin.getModel().load(new File(plugin.getDataFolder(), "model.yml"), plugin.getLogger());
                plugin.getPunishments().load(plugin.getConfig());
                // showAll runs before the anti-ESP loads its new settings, so the reload starts it
                // from a fully shown state.
                plugin.getVisibility().showAll();
                plugin.getVisibility().load(plugin.getConfig());
                plugin.getAntiXray().load(plugin.getConfig());
                plugin.getFakeStats().load(new dev.prisma.ac.compat.BukkitConfigView(plugin.getConfig()));
                if (plugin.getStaff() != null) {
                    plugin.getStaff().reload();
                }
                plugin.getVanish().load(plugin.getConfig());
                plugin.getSuspicion().load(plugin.getConfig());
                plugin.getModCheck().load(plugin.getConfig());
                // The reload is audited with "-" as its target, since it concerns no player.
                Audit.log(sender, "reload", "-", "");
                send(sender, Lang.t("&aConfig, punizioni e modello ricaricati.",
                        "&aConfig, punishments and model reloaded."));
                return true;

            case "sus": {
                // sus needs prisma.sus on top of the prisma.admin check made at the start of
                // onCommand.
                if (!sender.hasPermission("prisma.sus")) {
                    send(sender, Lang.t("&cNon hai il permesso.", "&cYou don't have permission."));
                    return true;
                }
                // Players get the menu; any other sender, such as the console, gets the list as
                // text from the sus command.
                if (sender instanceof Player player) {
                    SusMenu.open(plugin, player);
                } else {
                    plugin.getSusCommand().printList(sender);
                }
                return true;
            }

            // Reached by any first word that is neither a synonym, a ToolsCommand name nor one of
            // the cases above.
            default:
                send(sender, Lang.t("&cSottocomando sconosciuto.", "&cUnknown subcommand."));
                return true;
        }
    }

    /**
     * Resolves only online players, through Bukkit.getPlayerExact, which ignores case. An offline
     * or mistyped name gives null; otherwise it returns whatever the data manager holds for that
     * UUID, and callers still null-check the result.
     */
    private PlayerData findData(String name) {
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            return null;
        }
        return plugin.getDataManager().get(target.getUniqueId());
    }

    private void send(CommandSender sender, String message) {
        // Every reply passes through here, so the '&' codes in the texts become Minecraft colour
        // codes. An & followed by a code character in typed input, such as a watch reason, is
        // coloured too.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without prisma.admin nothing is suggested, matching the check in onCommand.
        if (!sender.hasPermission("prisma.admin")) {
            return new ArrayList<>();
        }
        // For the first word, each canonical name is offered in its localized form if that matches
        // the prefix, otherwise as itself. In Italian, "fi" offers "fisica" and "ph" still offers
        // "physics"; in English, "fi" offers nothing for physics, although "fisica" still runs it.
        if (args.length == 1) {
            String typed = args[0].toLowerCase(java.util.Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                String name = shown(sub);
                if (name.startsWith(typed)) {
                    result.add(name);
                } else if (sub.startsWith(typed)) {
                    result.add(sub);
                }
            }
            return result;
        }

        // From the second word on, the first word is normalized as in onCommand and written back.
        // The equalsIgnoreCase tests below then match the canonical name even when a synonym was
        // typed.
        String first = canonical(args[0]);
        args[0] = first;

        // ToolsCommand names take precedence, as they do in onCommand. alerts goes there only once
        // a second word is being typed.
        if (ToolsCommand.SUBCOMMANDS.contains(first) || (first.equals("alerts") && args.length >= 2)) {
            return tools.tab(args);
        }
        if (first.equals("staff")) {
            // Appointment suggestions are given only to senders who may appoint; everyone else
            // gets an empty list.
            return StaffAppointments.mayAppoint(sender) ? plugin.getAppointments().tab(args) : new ArrayList<>();
        }
        if (first.equals("target") && plugin.getStrafeTargets() != null) {
            return plugin.getStrafeTargets().tab(args);
        }
        // Fixed choices for the third word of record and test. ActiveTests.TYPES is copied, so the
        // caller gets a new list.
        if (args.length == 3 && args[0].equalsIgnoreCase("record")) {
            return new ArrayList<>(Arrays.asList("legit", "cheat", "off"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("test")) {
            return new ArrayList<>(dev.prisma.ac.staff.test.ActiveTests.TYPES);
        }
        // For the second word of the subcommands that take a player, online names are suggested
        // when their lower-cased form starts with the lower-cased prefix, in the order
        // getOnlinePlayers returns them.
        if (args.length == 2 && (args[0].equalsIgnoreCase("debug") || args[0].equalsIgnoreCase("info")
                || args[0].equalsIgnoreCase("esp") || args[0].equalsIgnoreCase("watch")
                || args[0].equalsIgnoreCase("alts") || args[0].equalsIgnoreCase("physics")
                || args[0].equalsIgnoreCase("channels")
                || args[0].equalsIgnoreCase("unwatch") || args[0].equalsIgnoreCase("modcheck")
                || args[0].equalsIgnoreCase("record") || args[0].equalsIgnoreCase("test"))) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(args[1].toLowerCase(java.util.Locale.ROOT))) {
                    names.add(player.getName());
                }
            }
            return names;
        }
        // Any other position or subcommand gets no suggestions.
        return new ArrayList<>();
    }
}
