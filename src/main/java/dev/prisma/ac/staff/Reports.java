/*
 * Takes player reports of other players from two paths: a command routed to onCommand (our own
 * /report, or any command wired to this executor) and a command listener that spots other plugins'
 * report commands using the configured intercept rules. Both paths end in handle, which checks the
 * name, resolves the UUID, enforces the per-reporter cooldown, records the report in the in-memory
 * Book and appends it to a tab-separated log. It then decides the watchlist, replay and Discord
 * actions and sends a summary to alert viewers. The Book keeps only a 24-hour window, and enable
 * refills it from the log so cooldowns outlast a restart. The ownReport flag tells the listener to
 * leave /report alone once this class owns it.
 */
package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.DataFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/** Segnalazioni dei giocatori: il comando, il /report opzionale e l'intercetto dei comandi di altri plugin. */
public final class Reports implements Listener, CommandExecutor, TabCompleter {

    /**
     * 86,400,000 ms: the single window used for pruning the Book, counting watches per reporter
     * and reloading the log.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** Una segnalazione fatta da qualcuno. reporterId solo se era un player (in console no). */
    public record Report(long time, String reporter, UUID reporterId,
                         String target, UUID targetId, String reason, String source) {
    }

    /** Il foglio delle segnalazioni, senza server. */
    public static final class Book {
        /**
         * Kept in insertion order (live adds, or file order on load), so the last matching element
         * is the most recently added report.
         */
        private final List<Report> recent = new ArrayList<>();
        /**
         * Only player reporters appear here; console reports carry a null id and therefore never
         * have a cooldown.
         */
        private final Map<UUID, Long> lastByReporter = new HashMap<>();
        /**
         * Time of the last automatic action per target, read and updated only through actionDue.
         */
        private final Map<UUID, Long> lastAction = new HashMap<>();
        /**
         * One entry per watch started, with the reporter UUID split into its two halves so no UUID
         * object is stored.
         */
        private final List<long[]> watches = new ArrayList<>(); // {mostSig, leastSig, time}

        /**
         * Returns the milliseconds still to wait, or 0 for a null reporter or one with no recorded
         * report. Example: last=1,000, cooldown=60,000, now=31,000 gives 30,000.
         */
        public long cooldownLeft(UUID reporter, long now, long cooldownMs) {
            Long last = reporter == null ? null : lastByReporter.get(reporter);
            return last == null ? 0 : Math.max(0, last + cooldownMs - now);
        }

        public void add(Report r) {
            recent.add(r);
            // merge with max keeps the newest time, so adding an older line afterwards cannot
            // shorten a running cooldown.
            if (r.reporterId() != null) lastByReporter.merge(r.reporterId(), r.time(), Math::max);
        }

        public List<Report> of(UUID target, long now) {
            // Pruning first means every caller, including the counts in handle and describe, sees
            // only the last 24 hours.
            prune(now);
            List<Report> out = new ArrayList<>();
            for (Report r : recent) if (r.targetId().equals(target)) out.add(r);
            return out;
        }

        /** Quante persone DIVERSE hanno segnalato questo player nelle ultime 24 h. */
        public int distinctReporters(UUID target, long now) {
            // Players are keyed by UUID and console senders by lower-cased name. Two reports from
            // one player plus one from the console count as 2.
            Set<String> who = new LinkedHashSet<>();
            for (Report r : of(target, now)) who.add(r.reporterId() == null
                    ? r.reporter().toLowerCase(Locale.ROOT) : r.reporterId().toString());
            return who.size();
        }

        /** Registra che questo reporter ha fatto partire una sorveglianza (anti-abuso). */
        public void markWatch(UUID reporter, long now) {
            // A null reporter records nothing, so console-started watches never count toward
            // maxPerReporter.
            if (reporter != null) watches.add(new long[]{
                    reporter.getMostSignificantBits(), reporter.getLeastSignificantBits(), now});
        }

        public int watchesBy(UUID reporter, long now) {
            if (reporter == null) return 0;
            int n = 0;
            for (long[] w : watches) {
                // Checks the age itself and does not prune, so it stays correct even between calls
                // to of. The <= DAY_MS test matches prune, which removes only entries older than
                // DAY_MS.
                if (w[0] == reporter.getMostSignificantBits() && w[1] == reporter.getLeastSignificantBits()
                        && now - w[2] <= DAY_MS) n++;
            }
            return n;
        }

        /** Si puo' fare un'azione automatica per questo player? Se si', la segna ora. */
        public boolean actionDue(UUID target, long now, long everyMs) {
            Long last = lastAction.get(target);
            // A refusal leaves the stored time unchanged, so the window runs from the last granted
            // action. With everyMs=600,000 and a grant at 0, a call at 300,000 is refused and one
            // at 600,000 is granted. With everyMs=0 every call is granted.
            if (last != null && now - last < everyMs) return false;
            // Granting and recording happen together, so asking counts as using the slot.
            lastAction.put(target, now);
            return true;
        }

        /**
         * Package-private; it runs only through of, so the maps shrink only when reports are
         * looked up.
         */
        void prune(long now) {
            recent.removeIf(r -> now - r.time() > DAY_MS);
            // Senza pulizia queste mappe crescerebbero per sempre.
            lastByReporter.values().removeIf(t -> now - t > DAY_MS);
            lastAction.values().removeIf(t -> now - t > DAY_MS);
            watches.removeIf(w -> now - w[2] > DAY_MS);
        }
    }

    /**
     * Riconosce una segnalazione testuale secondo le regole della config ("report" o "report:2",
     * dove il numero e' la posizione del nome fra i parametri).
     *
     * @return {comando, bersaglio, motivo} oppure {@code null} se non e' una segnalazione da prendere.
     */
    public static String[] parse(String message, List<String> rules) {
        // Only slash commands can be reports; null or plain chat returns null.
        if (message == null || !message.startsWith("/")) return null;
        // The trim drops spaces after the slash, so "/ report Steve" still yields "report" as the
        // first token.
        String[] parts = message.substring(1).trim().split("\\s+");
        // A bare "/" splits to a single empty token and is rejected here.
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        String label = parts[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        // Namespaced labels such as "/plugin:report" reduce to "report" before they are compared
        // with the rules.
        if (colon >= 0) label = label.substring(colon + 1);
        for (String rule : rules) {
            rule = rule.trim().toLowerCase(Locale.ROOT);
            int position = 1;
            // lastIndexOf with c > 0 means a rule that starts with ':' is never split.
            int c = rule.lastIndexOf(':');
            // "report:2" = /report, il nome e' il secondo parametro. Senza numero vale 1.
            if (c > 0) {
                try {
                    // The position is clamped to at least 1, so "report:0" still reads the first
                    // argument.
                    position = Math.max(1, Integer.parseInt(rule.substring(c + 1)));
                    rule = rule.substring(0, c);
                } catch (NumberFormatException ignored) {
                    // niente numero: la regola resta intera
                }
            }
            // A leading slash in a config rule is tolerated.
            if (rule.startsWith("/")) rule = rule.substring(1);
            // A matching label with too few arguments moves on to the next rule. Example: "/report
            // Steve fly hack" with rule "report" yields {report, Steve, "fly hack"}; with
            // "report:2", "/report cheat Steve" yields {report, Steve, ""}.
            if (!rule.equals(label) || parts.length <= position) continue;
            String name = parts[position];
            // An implausible name ends parsing at once with null; later rules are not tried.
            if (!validName(name)) return null;
            String reason = parts.length > position + 1
                    ? String.join(" ", Arrays.copyOfRange(parts, position + 1, parts.length))
                    : "";
            return new String[]{label, name, reason};
        }
        return null;
    }

    /** Plausibilita' di un nick, prima che finisca nel foglio. */
    public static boolean validName(String name) {
        // Allows 2 to 20 characters from letters, digits, underscore, dot, asterisk and hyphen.
        return name != null && name.matches("[A-Za-z0-9_.*\\-]{2,20}");
    }

    /** Ripulisce un motivo: niente colori, caratteri di controllo o di formato, al massimo 100 caratteri. */
    public static String cleanReason(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(Math.min(raw.length(), 100));
        for (int i = 0; i < raw.length() && out.length() < 100; i++) {
            char c = raw.charAt(i);
            // Dropping '§' and '&' removes colour codes; tabs and newlines are ISO controls, so a
            // cleaned reason cannot break the log's tab-separated layout.
            if (c == '\u00a7' || c == '&' || Character.isISOControl(c)
                    || Character.getType(c) == Character.FORMAT) continue;
            out.append(c);
        }
        // The 100 limit counts kept characters, and the final trim can shorten the result further.
        // Example: "&cFly\thack" becomes "cFlyhack".
        return out.toString().trim();
    }

    private final PrismaPlugin plugin;
    private final Book book = new Book();
    private final File file;
    private final Object fileLock = new Object();

    /**
     * These settings are volatile because load can replace them while handle and the listener read
     * them.
     */
    private volatile boolean enabled = true;
    private volatile boolean registerReport = true;
    private volatile boolean watch = true;
    private volatile int watchAfter = 1;
    private volatile int maxPerReporter = 3;
    private volatile boolean replay = true;
    private volatile boolean discord = true;
    private volatile long cooldownMs = 60_000L;
    /**
     * Minimum gap per target between automatic replay and Discord actions, enforced through
     * actionDue.
     */
    private volatile long targetMs = 10 * 60 * 1000L;
    /**
     * Default rules; load replaces them only when the config holds a list, so a missing key keeps
     * the current rules.
     */
    private volatile List<String> intercept = List.of("report", "reportplayer", "playerreport", "preport");
    /** Abbiamo davvero registrato /report? (se si', l'intercetto lo lascia al comando). */
    private volatile boolean ownReport;

    public Reports(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.file = DataFiles.pick(new File(plugin.getDataFolder(), "flags"), "reports.log");
    }

    public void load(org.bukkit.configuration.file.FileConfiguration config) {
        enabled = config.getBoolean("reports.enabled", true);
        registerReport = config.getBoolean("reports.registerReport", true);
        watch = config.getBoolean("reports.watch", true);
        watchAfter = Math.max(1, config.getInt("reports.watchAfter", 1));
        maxPerReporter = Math.max(1, config.getInt("reports.maxPerReporter", 3));
        replay = config.getBoolean("reports.replay", true);
        discord = config.getBoolean("reports.discord", true);
        // Seconds are converted to milliseconds with negatives clamped to 0, so 1.5 gives 1,500.
        cooldownMs = (long) (Math.max(0, config.getDouble("reports.cooldownSeconds", 60)) * 1000.0);
        // Minutes are converted to milliseconds the same way, so 10 gives 600,000.
        targetMs = (long) (Math.max(0, config.getDouble("reports.targetMinutes", 10)) * 60.0 * 1000.0);
        if (config.isList("reports.intercept")) {
            intercept = new ArrayList<>(config.getStringList("reports.intercept"));
        }
    }

    public void enable() {
        // The file is read before the listener is registered, so restored cooldowns apply from the
        // first report.
        loadFile();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Al primo tick: i comandi degli altri plugin sono gia' nella command map.
        Bukkit.getScheduler().runTask(plugin, this::registerReportIfFree);
    }

    // ── Comandi ──────────────────────────────────────────────────────────

    /** Il comando di segnalazione: /report (se nostro) e gli altri alias passano tutti da qui. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A missing target prints usage with the alias actually typed and returns true, so Bukkit
        // shows no usage message of its own.
        if (args.length < 1) {
            sender.sendMessage(Text.color(Lang.t("&cUso: /", "&cUsage: /") + label
                    + Lang.t(" <giocatore> [motivo]", " <player> [reason]")));
            return true;
        }
        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
        // The lower-cased alias becomes the report source, and feedback is on because the command
        // belongs to this class.
        handle(sender, args[0], reason, "/" + label.toLowerCase(Locale.ROOT), true);
        return true;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests only for the first argument, which is the target name.
        if (args.length != 1) return Collections.emptyList();
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The sender is left out because handle refuses self-reports.
            if (p.equals(sender)) continue;
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /**
     * /report: lo prendiamo noi, con una Command registrata a mano nella command map, solo se e'
     * libero. Se la riflessione fallisce si resta a /segnala, senza crash.
     */
    private void registerReportIfFree() {
        if (!registerReport) return;
        try {
            Object server = Bukkit.getServer();
            // CommandMap is fetched by reflection; any failure lands in the outer catch.
            CommandMap map = (CommandMap) server.getClass().getMethod("getCommandMap").invoke(server);
            Command existing = map.getCommand("report");
            // An existing /report is left untouched; the intercept rules can still read it.
            if (existing != null) {
                plugin.getLogger().info(Lang.t("[segnalazioni] /report e' gia' di un altro plugin: lo leggo senza toccarlo",
                        "[reports] /report already belongs to another plugin: reading it without touching it") + Lang.t(" (reports.intercept). Prisma ha /segnala.", " (reports.intercept). Prisma has /segnala."));
                return;
            }
            Command report = new Command("report",
                    Lang.t("Segnala un giocatore allo staff", "Report a player to the staff"),
                    Lang.t("/report <giocatore> [motivo]", "/report <player> [reason]"), Collections.emptyList()) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    // testPermission checks prisma.report (set below) and sends its own denial, so
                    // returning true prevents a usage message.
                    if (!testPermission(sender)) return true;
                    return Reports.this.onCommand(sender, this, label, args);
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    return Reports.this.onTabComplete(sender, this, alias, args);
                }
            };
            report.setPermission("prisma.report");
            // "prismaac" becomes the fallback prefix, so the command also answers to
            // "/prismaac:report".
            map.register("prismaac", report);
            // Set before syncCommands, whose failure is ignored, so a missing sync method does not
            // undo ownership.
            ownReport = true;
            try { server.getClass().getMethod("syncCommands").invoke(server); } catch (Throwable ignored) { }
        } catch (Throwable error) {
            // Any Throwable only logs; ownReport stays false and /segnala remains the plugin's
            // report command.
            plugin.getLogger().info(Lang.t("[segnalazioni] /report non registrato (", "[reports] /report not registered (")
                    + error.getClass().getSimpleName() + Lang.t("): resta /segnala.", "): /segnala is still available."));
        }
    }

    /** L'intercetto: qualunque comando di segnalazione della config, nostro o di altri plugin. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommandSent(PlayerCommandPreprocessEvent event) {
        // MONITOR with ignoreCancelled means commands cancelled by other listeners never count as
        // reports.
        if (!enabled) return;
        String[] r = parse(event.getMessage(), intercept);
        if (r == null) return;
        // /report lo ha gia' trattato il comando registrato, qui si passa solo per gli altri.
        if (r[0].equals("segnala") || (r[0].equals("report") && ownReport)) return;
        // feedback is false because the command's own handler answers the player; a rejected
        // report is dropped without a reply.
        handle(event.getPlayer(), r[1], r[2], "/" + r[0], false);
    }

    // ── Il nucleo: segnalazione, sorveglianza, replay, staff, Discord ────

    void handle(CommandSender sender, String targetName, String rawReason, String source, boolean feedback) {
        if (!enabled) {
            if (feedback) sender.sendMessage(Text.color(Lang.t("&cLe segnalazioni sono spente su questo server.", "&cReports are disabled on this server.")));
            return;
        }
        // One timestamp is shared by the cooldown, the report and every Book query below, so they
        // agree on the window.
        long now = System.currentTimeMillis();
        Player reporter = sender instanceof Player p ? p : null;
        UUID reporterId = reporter == null ? null : reporter.getUniqueId();

        if (!validName(targetName)) {
            if (feedback) sender.sendMessage(Text.color(Lang.t("&cNome non valido.", "&cInvalid name.")));
            return;
        }

        // Il bersaglio: online prima, poi per nome.
        Player online = Bukkit.getPlayerExact(targetName);
        // An offline name goes through resolve; null means neither the tools nor the watchlist
        // know it.
        UUID target = online != null ? online.getUniqueId() : resolve(targetName);
        String name = online != null ? online.getName() : targetName;
        if (target == null) {
            if (feedback) sender.sendMessage(Text.color("&c" + targetName
                    + Lang.t(" non e' mai entrato (o il nome e' sbagliato).", " has never joined (or the name is wrong).")));
            return;
        }
        // A console sender has a null id, so this test never matches for it.
        if (target.equals(reporterId)) {
            if (feedback) sender.sendMessage(Text.color(Lang.t("&cNon puoi segnalare te stesso.", "&cYou cannot report yourself.")));
            return;
        }

        long wait = book.cooldownLeft(reporterId, now, cooldownMs);
        if (wait > 0) {
            // Whole seconds rounded down with a floor of 1, so 500 ms left shows "1 s".
            if (feedback) sender.sendMessage(Text.color(Lang.t("&cAspetta ", "&cWait ") + Math.max(1, wait / 1000) + Lang.t(" s prima di un'altra segnalazione.", " s before another report.")));
            return;
        }

        String reason = cleanReason(rawReason);
        String who = reporter == null ? sender.getName() : reporter.getName();
        Report report = new Report(now, who, reporterId, name, target,
                reason.isEmpty() ? "-" : reason, source);
        book.add(report);
        // The report is kept in memory first; the file write happens later on an async task.
        append(report);

        // Both counts include the report just added.
        int count = book.of(target, now).size();
        int distinct = book.distinctReporters(target, now);
        // Called once per report, even when replay and Discord are both off, so every report can
        // take the target's action slot.
        boolean due = book.actionDue(target, now, targetMs);

        // Le azioni automatiche, ognuna con esito nel riassunto in basso.
        List<String> actions = new ArrayList<>();
        boolean bypass = online != null && online.hasPermission("prisma.bypass");
        Watchlist wl = plugin.getStaff() == null ? null : plugin.getStaff().getWatchlist();
        String why = Lang.t("segnalato da ", "reported by ") + who + (reason.isEmpty() ? "" : ": " + reason);

        // The branches are checked in order and each adds exactly one line to the summary.
        if (wl != null && wl.isEnabled() && watch) {
            if (bypass) {
                actions.add(Lang.t("ha prisma.bypass: niente sorveglianza", "has prisma.bypass: not watched"));
            } else if (wl.isWatched(target)) {
                actions.add(Lang.t("gia' sorvegliato", "already watched"));
            } else if (wl.isDismissed(target)) {
                actions.add(Lang.t("tolto a mano dai sorvegliati: non ce lo rimetto", "manually removed from the watchlist: not adding it back"));
            } else if (distinct < watchAfter) {
                actions.add(Lang.t("sorvegliato da ", "watched after ") + watchAfter + Lang.t(" persone diverse (ora ", " distinct reporters (now ") + distinct + ")");
            } else if (book.watchesBy(reporterId, now) >= maxPerReporter) {
                actions.add(who + Lang.t(" ha gia' fatto sorvegliare ", " has already had ") + maxPerReporter + Lang.t(" giocatori oggi: non sorvegliato", " players watched today: not watched"));
            } else {
                // The note is cut to 120 characters. A null return means the watch was added;
                // otherwise it is the reason for refusal.
                String refused = wl.add(name, "reports", why.length() > 120 ? why.substring(0, 120) : why);
                if (refused == null) {
                    // Only a successful add counts toward the reporter's daily watch limit.
                    book.markWatch(reporterId, now);
                    actions.add(Lang.t("sorvegliato: registrazione", "watched: recording")
                            + (online != null ? Lang.t(" partita", " started") : Lang.t(" al prossimo ingresso", " on next join"))
                            + Lang.t(", bot di prova alla prossima lotta", ", test bot at the next fight"));
                } else {
                    actions.add(Lang.t("non sorvegliato: ", "not watched: ") + refused);
                }
            }
        } else {
            actions.add(Lang.t("sorveglianza spenta", "watchlist disabled"));
        }

        // The replay is saved only when actionDue granted a slot for this target.
        if (replay && due && plugin.getTools() != null && plugin.getTools().getReplays().isEnabled()) {
            // A null result means there was nothing to save, which the message reports as the
            // player being offline for a while.
            String saved = plugin.getTools().getReplays().save(target, name, why, "segnalazione");
            actions.add(saved != null ? Lang.t("replay salvato (", "replay saved (") + saved + ")"
                    : Lang.t("replay: niente da salvare (offline da tempo)", "replay: nothing to save (offline for a while)"));
        }

        // Staff see every accepted report; only replay and Discord are throttled by due.
        notifyStaff(report, count, distinct, actions);

        // Discord receives at most one message per target per targetMs window.
        if (discord && due && plugin.getStaff() != null) {
            plugin.getStaff().getDiscord().info(Lang.t("[Segnalazione] ", "[Report] ") + who + Lang.t(" segnala ", " reports ") + name
                    + (reason.isEmpty() ? "" : ": " + reason) + " (" + count + " in 24 h)");
        }

        if (feedback) {
            sender.sendMessage(Text.color("&8[&bPrisma&8] " + Lang.t("&7Segnalazione di &f", "&7Your report on &f") + name
                    + Lang.t(" &7inviata allo staff. Grazie!", " &7has been sent to the staff. Thank you!")));
        }
        plugin.getLogger().info(Lang.t("[segnalazione] ", "[report] ") + who + " -> " + name + " (" + source + "): "
                + (reason.isEmpty() ? "-" : reason) + " | " + String.join("; ", actions));
    }

    /** Il UUID di un nome non online: prima dagli strumenti, poi dalla watchlist. */
    @SuppressWarnings("deprecation")
    private UUID resolve(String name) {
        // The tools lookup comes first; the watchlist is tried only when it finds nothing.
        UUID uuid = plugin.getTools() == null ? null : plugin.getTools().resolve(name);
        if (uuid == null && plugin.getStaff() != null) uuid = plugin.getStaff().getWatchlist().uuidOf(name);
        return uuid;
    }

    /**
     * Builds the clickable alert line and a plain line listing each action's outcome.
     */
    private void notifyStaff(Report r, int count, int distinct, List<String> actions) {
        TextComponent line = new TextComponent(TextComponent.fromLegacyText(Text.color(
                Lang.t("&c[SEGNALAZIONE] &f", "&c[REPORT] &f") + r.reporter() + Lang.t(" &7segnala &f", " &7reports &f") + r.target()
                        + "&7: &f" + r.reason()
                        + " &8(" + count + Lang.t(" in 24 h, da ", " in 24 h, from ") + distinct + (distinct == 1 ? Lang.t(" persona", " person") : Lang.t(" persone", " people")) + ") ")));
        // Each button runs its command as the viewing staff member, with the target's stored name.
        line.addExtra(button("&7[INFO]", "/prisma info " + r.target(),
                Lang.t("&7Check, VL, client, sorveglianza", "&7Checks, VL, client, watchlist")));
        line.addExtra(new TextComponent(" "));
        line.addExtra(button("&7[LOG]", "/prisma logs " + r.target(), Lang.t("&7Storico dei flag (anche offline)", "&7Flag history (offline too)")));
        line.addExtra(new TextComponent(" "));
        line.addExtra(button("&7[TP]", "/tp " + r.target(), Lang.t("&7Ti teletrasporta da lui", "&7Teleports you to them")));

        // Una seconda riga, piatta: cosa e' stato fatto davvero (o perche' no).
        TextComponent second = new TextComponent(TextComponent.fromLegacyText(
                Text.color("&8  → " + String.join(", ", actions))));

        for (UUID uuid : plugin.getAlertViewers()) {
            Player viewer = Bukkit.getPlayer(uuid);
            // Viewers not online are skipped.
            if (viewer == null) continue;
            viewer.spigot().sendMessage(line);
            viewer.spigot().sendMessage(second);
        }
    }

    /** Una riga di contesto per il profilo: null se nessuno lo ha segnalato nelle ultime 24 h. */
    public String describe(UUID target) {
        // Book.of also prunes, so this view and handle's counts use the same 24-hour window.
        List<Report> list = book.of(target, System.currentTimeMillis());
        if (list.isEmpty()) return null;
        Set<String> who = new LinkedHashSet<>();
        // Names are compared as stored here, case included, so the count of people can differ from
        // distinctReporters, which lower-cases console names.
        for (Report r : list) who.add(r.reporter());
        // The last element is the most recently added report, given the Book's insertion order.
        Report last = list.get(list.size() - 1);
        return "&c" + list.size() + Lang.t(" &7nelle ultime 24 h, da &f", " &7in the last 24 h, from &f")
                + String.join(", ", who) + Lang.t(" &8(ultima: ", " &8(last: ") + last.reason() + ")";
    }

    // ── Il file delle segnalazioni: una riga per segnalazione ────────────

    private void append(Report r) {
        // Seven tab-separated fields in the order time, reporter, reporterId, target, targetId,
        // source, reason. loadFile reads them back by these positions.
        String line = r.time() + "\t" + tab(r.reporter()) + "\t" + (r.reporterId() == null ? "-" : r.reporterId())
                + "\t" + tab(r.target()) + "\t" + r.targetId() + "\t" + tab(r.source()) + "\t" + tab(r.reason());
        // The line is built on the calling thread and only the disk write runs off the main
        // thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // One lock guards the file so concurrent async appends cannot interleave their lines.
            synchronized (fileLock) {
                try {
                    // Creates the parent folders if needed, so the first write also works on a
                    // fresh data folder.
                    Files.createDirectories(file.getParentFile().toPath());
                    Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException error) {
                    plugin.getLogger().warning(Lang.t("[segnalazioni] non riesco a scrivere ", "[reports] cannot write ") + file.getName() + ": " + error);
                }
            }
        });
    }

    /** Si ricarica solo cio' che ha ancora meno di un giorno: il cooldown deve sopravvivere al riavvio. */
    private void loadFile() {
        // A missing file means no history and nothing to restore.
        if (!file.isFile()) return;
        long now = System.currentTimeMillis();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // With a limit of 7 the reason is the last field and keeps any tab it holds;
                // shorter lines are skipped.
                String[] p = line.split("\t", 7);
                if (p.length < 7) continue;
                long time = Long.parseLong(p[0]);
                // Lines older than a day are skipped, matching what prune would drop anyway.
                if (now - time > DAY_MS) continue;
                UUID reporterId = p[2].equals("-") ? null : UUID.fromString(p[2]);
                // Adding through the Book also restores lastByReporter, which is what makes
                // cooldowns outlast a restart.
                book.add(new Report(time, p[1], reporterId, p[3], UUID.fromString(p[4]), p[6], p[5]));
            }
        } catch (IOException | RuntimeException broken) {
            plugin.getLogger().warning(Lang.t("[segnalazioni] ", "[reports] ") + file.getName() + Lang.t(" letto in parte: ", " partially read: ") + broken);
        }
    }

    private static String tab(String s) {
        // Null becomes "-", and tabs and newlines become spaces so the field count and
        // one-line-per-report hold.
        return s == null ? "-" : s.replace('\t', ' ').replace('\n', ' ');
    }

    /**
     * Builds a coloured label that runs the command on click and shows the hover text.
     */
    private static TextComponent button(String label, String command, String hover) {
        TextComponent b = new TextComponent(TextComponent.fromLegacyText(Text.color(label)));
        b.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        b.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new net.md_5.bungee.api.chat.hover.content.Text(
                        TextComponent.fromLegacyText(Text.color(hover)))}));
        return b;
    }
}
