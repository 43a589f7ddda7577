package dev.prisma.ac.log;

import dev.prisma.ac.data.CheckGate;
import dev.prisma.ac.gui.Lang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * The staff log: WHO did WHAT to WHOM, and when.
 *
 * <p>Staff actions on the anticheat (ban, kick, warn, unban, exemption, staff roster edit, config
 * change, freeze, replay...) land here. API exemptions are counted per plugin and written as one
 * summary line each per summary window. Entries go to {@code staff-actions.log}, one line per
 * action, tab-separated, newest appended.</p>
 *
 * <p>On start, lines older than the retention are dropped, and the file is capped at
 * {@link #MAX_LINES} lines. Only time-stamped lines are dropped, so other non-blank lines in the
 * file survive. Writes are batched on one background thread, off the main thread.</p>
 */
public final class StaffAudit {

    /**
     * One recorded action.
     *
     * @param time when it happened, epoch millis
     * @param actor who did it; a staff name or "API <plugin>"
     * @param actorId the staff UUID, null for the API
     * @param action one of the constants below
     * @param target the subject: a player, a plugin, a path, "*"
     * @param detail extra context
     */
    public record Entry(long time, String actor, UUID actorId, String action, String target,
            String detail) {
    }

    /**
     * One page of the log, ready to show: the matching entries (newest first), how many matched
     * in TOTAL, and where we are.
     *
     * @param filter what was filtered on, null for everything
     * @param entries the entries of this page, newest first
     * @param total how many entries match, all pages together
     * @param page the page we are on, zero-based
     * @param pages how many pages there are in all
     */
    public record Page(String filter, List<Entry> entries, int total, int page, int pages) {
    }

    /* The actions, as stored in the file. New ones MUST be added to ACTIONS too. */

    /** A ban. */
    public static final String BAN = "ban";

    /** A kick. */
    public static final String KICK = "kick";

    /** A warning. */
    public static final String WARN = "warn";

    /** An unban. */
    public static final String UNBAN = "unban";

    /** Somebody added to the ban wave. */
    public static final String BANWAVE_ADD = "banwave.add";

    /** Somebody taken out of the ban wave. */
    public static final String BANWAVE_REMOVE = "banwave.remove";

    /** The ban wave was launched. */
    public static final String BANWAVE_START = "banwave.start";

    /** The ban wave queue was emptied. */
    public static final String BANWAVE_CLEAR = "banwave.clear";

    /** A promotion to Prisma staff. */
    public static final String STAFF_ADD = "staff.add";

    /** A demotion from Prisma staff. */
    public static final String STAFF_REMOVE = "staff.remove";

    /** A manual exemption given to somebody. */
    public static final String EXEMPT = "exempt";

    /** A manual exemption removed from somebody. */
    public static final String EXEMPT_OFF = "exempt.off";

    /** Exemptions from the API, summarized per plugin. */
    public static final String EXEMPT_API = "exempt.api";

    /** A config value changed: "path: ...". */
    public static final String CONFIG = "config";

    /** The config reloaded. */
    public static final String RELOAD = "reload";

    /** A player frozen. */
    public static final String FREEZE = "freeze";

    /** A player unfrozen. */
    public static final String UNFREEZE = "unfreeze";

    /** Vanish on. */
    public static final String VANISH = "vanish";

    /** Vanish off. */
    public static final String UNVANISH = "unvanish";

    /** A player put on watch. */
    public static final String WATCH = "watch";

    /** A player taken off watch. */
    public static final String UNWATCH = "unwatch";

    /** Someone's stored alt-detection fingerprints deleted. */
    public static final String ALTS_FORGET = "alts.forget";

    /** A test fired by hand. */
    public static final String TEST = "test";

    /** A replay saved by hand. */
    public static final String REPLAY = "replay";

    /** A recording started. */
    public static final String RECORD = "record";

    /** A recording stopped. */
    public static final String RECORD_STOP = "record.stop";

    /** Every action we know. */
    public static final List<String> ACTIONS = List.of(
            BAN, KICK, WARN, UNBAN, BANWAVE_ADD, BANWAVE_REMOVE, BANWAVE_START, BANWAVE_CLEAR,
            STAFF_ADD, STAFF_REMOVE, EXEMPT, EXEMPT_OFF, EXEMPT_API, CONFIG, RELOAD,
            FREEZE, UNFREEZE, VANISH, UNVANISH, WATCH, UNWATCH, ALTS_FORGET, TEST,
            REPLAY, RECORD, RECORD_STOP);

    public static final int CONFIG_LINES = 10;

    /** A hard cap on the lines kept in the file after a cleanup. */
    static final int MAX_LINES = 200_000;

    /** The date format inside the file. Never localized: these are the log's keys. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The date the menu shows: day, month, time. */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM HH:mm");

    /** What an empty field looks like in the file. */
    private static final String NONE = "-";

    /** The live log, set by install(). Volatile, so any thread sees it. */
    private static volatile StaffAudit current;

    /** Make this the place everything records into. */
    public static void install(StaffAudit audit) {
        // Installing null makes the static log() and apiExempt() do nothing.
        current = audit;
    }

    /** The live log, or null when none is installed. */
    public static StaffAudit get() {
        return current;
    }

    /** Record one action through whatever is installed. Does nothing when nothing is. */
    public static void log(String actor, UUID actorId, String action, String target, String detail) {
        // current is read once, so a concurrent install() cannot change the log between the null
        // check and the call.
        StaffAudit audit = current;
        if (audit != null) {
            audit.record(new Entry(System.currentTimeMillis(), actor, actorId, action, target, detail));
        }
    }

    /** An exemption handed out by an API plugin. Counted, not recorded one by one. */
    public static void apiExempt(String plugin, String player, String what, long millis) {
        StaffAudit audit = current;
        if (audit != null) {
            audit.onApiExempt(plugin, player, what, millis, System.currentTimeMillis());
        }
    }

    private final File file;
    private final Logger logger;

    /** One thread, ever: serializes writes AND keeps them off the main thread. */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PrismaAC-audit");
        // A daemon thread, so a pending write never keeps the JVM alive.
        t.setDaemon(true);
        return t;
    });

    /** Lines not on disk yet. record() may run on any thread, so this must not be a list. */
    private final Queue<String> pending = new ConcurrentLinkedQueue<>();

    /** API exemption counters per plugin, between two summaries. Bounded: see onApiExempt(). */
    private final Map<String, ApiTally> api = new ConcurrentHashMap<>();

    /* Settings, set by configure(). */
    private volatile boolean enabled = true;
    private volatile int keepDays = 365;
    private volatile boolean discord = true;
    private volatile long apiLongMs = 60_000L;
    private volatile long apiSummaryMs = 600_000L;

    /** Who posts the risky lines to Discord. Null until one is set. */
    private volatile Consumer<String> notifier;

    /** When the last API summary was cut. */
    private volatile long lastSummary = System.currentTimeMillis();

    public StaffAudit(File dataFolder, Logger logger) {
        this.file = DataFiles.pick(dataFolder, "staff-actions.log");
        this.logger = logger;
    }

    /** Apply the config. Safe to call on a reload. */
    public void configure(boolean enabled, int keepDays, boolean discord, double apiLongSeconds,
            double apiSummaryMinutes) {
        this.enabled = enabled;
        // A negative day count becomes 0, which means no age limit in prune().
        this.keepDays = Math.max(0, keepDays);
        this.discord = discord;
        // 1.5 seconds gives 1500 ms. A negative value gives 0, which turns off the per-exemption
        // long lines.
        this.apiLongMs = (long) (Math.max(0D, apiLongSeconds) * 1000D);
        // The window is at least one minute. 10 minutes gives 600_000 ms.
        this.apiSummaryMs = (long) (Math.max(1D, apiSummaryMinutes) * 60_000D);
        if (!enabled) {
            /* Off means off: do not keep counters we would never flush. */
            api.clear();
        }
    }

    /** Where the Discord copies are sent. */
    public void setNotifier(Consumer<String> notifier) {
        this.notifier = notifier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public File getFile() {
        return file;
    }

    /* ---- Lifecycle ---- */

    /** Start the background writer and do the first cleanup. */
    public void start() {
        // Prune goes in first with no delay and the first flush comes 2 s later. On this single
        // thread the cleanup always runs before anything new is appended.
        io.execute(() -> prune(System.currentTimeMillis()));
        io.scheduleWithFixedDelay(this::flushQuietly, 2, 2, TimeUnit.SECONDS);
        // The check runs every 60 s but only cuts a summary once apiSummaryMs has passed, so a
        // summary can come up to a minute late. The catch keeps one failure from cancelling the
        // repeating task.
        io.scheduleWithFixedDelay(() -> {
            try {
                summarizeApi(System.currentTimeMillis(), false);
            } catch (RuntimeException ex) {
                logger.warning("Staff log: API summary failed: " + ex);
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /* ---- The action sources ---- */

    /**
     * Record one entry. Cheap on the calling thread: just an in-memory queue. Always safe to
     * call: when disabled it does nothing.
     */
    public void record(Entry entry) {
        if (!enabled || entry == null || entry.action() == null) {
            return;
        }
        // Encoding happens on the calling thread, so only finished strings cross to the writer.
        pending.add(encode(entry));
        Consumer<String> sink = notifier;
        // The Discord copy is sent on the calling thread, after the line is already queued. A
        // failing notifier cannot lose the log line.
        if (sink != null && discord && risky(entry)) {
            try {
                sink.accept(discordLine(entry));
            } catch (RuntimeException ignored) {
                /* The log outranks the message. */
            }
        }
    }

    /**
     * One page of the log, filtered and sorted newest first. Pending lines are flushed first,
     * then the file is read. Async: this touches the disk.
     *
     * @param filter an action, an actor, a target, or null for everything
     * @param page zero-based page number
     * @param pageSize entries per page
     * @return the page; completed exceptionally if the file cannot be read
     */
    public CompletableFuture<Page> query(String filter, int page, int pageSize) {
        CompletableFuture<Page> result = new CompletableFuture<>();
        try {
            io.execute(() -> {
                try {
                    // The flush runs on the writer thread, just before the read. A page therefore
                    // includes everything recorded before the query.
                    flush();
                    result.complete(read(filter, page, pageSize));
                } catch (Throwable ex) {
                    result.completeExceptionally(ex);
                }
            });
        } catch (RejectedExecutionException down) {
            // Once the writer is shut down, the future fails right away instead of never
            // completing.
            result.completeExceptionally(down);
        }
        return result;
    }

    /** Flush everything, summarize pending API exemptions, and stop the writer. */
    public void shutdown() {
        try {
            // The last summary and flush are queued before shutdown(). That lets them run on the
            // writer thread after any task already queued.
            io.execute(() -> {
                summarizeApi(System.currentTimeMillis(), true);
                flushQuietly();
            });
        } catch (RejectedExecutionException alreadyDown) {
            /* Already shut down: nothing left to flush. */
            return;
        }
        io.shutdown();
        try {
            // The wait is capped at 5 s. The thread is a daemon, so it never holds the JVM open
            // either way.
            io.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /* ---- API exemptions: counted, not recorded one by one ---- */

    /** One plugin's exemptions within the current summary window. */
    private static final class ApiTally {
        int count;
        long longest;
        final Set<String> players = new LinkedHashSet<>();
        final Map<String, Integer> perCheck = new LinkedHashMap<>();
    }

    /**
     * Count one API exemption. A whole-player exemption lasting at least
     * {@code apiLongMs} gets a line of its own; everything else is counted per source plugin.
     *
     * @param plugin who issued it, "?" when unknown
     * @param player the target
     * @param what the check it concerned, or "*"
     * @param durationMs how long it lasts
     * @param now the clock
     */
    void onApiExempt(String plugin, String player, String what, long durationMs, long now) {
        if (!enabled) {
            return;
        }
        String source = (plugin == null || plugin.isBlank()) ? "?" : plugin;
        String key = CheckGate.key(what);
        // A whole-player exemption at or above apiLongMs gets its own entry. Its detail starts
        // with "* ", which makes risky() true. An apiLongMs of 0 turns these lines off.
        if (key.equals("*") && apiLongMs > 0 && durationMs >= apiLongMs) {
            record(new Entry(now, "API " + source, null, EXEMPT_API, player,
                    "* " + seconds(durationMs)));
            return;
        }
        ApiTally tally = api.computeIfAbsent(source, k -> new ApiTally());
        // onApiExempt() may run on any thread while summarizeApi() reads on the writer thread, so
        // the tally is only touched under its own lock.
        synchronized (tally) {
            tally.count++;
            tally.longest = Math.max(tally.longest, durationMs);
            if (tally.players.size() < 1_000 && player != null) {
                /* The player set is capped; the COUNT is never capped. */
                tally.players.add(player);
            }
            if (tally.perCheck.size() < 50 || tally.perCheck.containsKey(key)) {
                /* At most 50 distinct checks are tracked; known ones keep counting. */
                tally.perCheck.merge(key, 1, Integer::sum);
            }
        }
    }

    /**
     * Cut one summary line per plugin counted in the window, then close it. Does nothing until
     * the summary interval has passed, unless forced.
     *
     * @param now the clock
     * @param force close the window whatever its age (shutdown)
     */
    void summarizeApi(long now, boolean force) {
        if (!force && now - lastSummary < apiSummaryMs) {
            return;
        }
        long since = lastSummary;
        // The window is closed before the tallies are drained. Exemptions counted from here on go
        // into a fresh tally for the next window.
        lastSummary = now;
        for (String plugin : new ArrayList<>(api.keySet())) {
            // Each tally is removed before it is read. A later onApiExempt() for the same plugin
            // then creates a new tally instead of adding to this one.
            ApiTally tally = api.remove(plugin);
            if (tally == null) {
                continue;
            }
            String detail;
            synchronized (tally) {
                if (tally.count == 0) {
                    continue;
                }
                StringBuilder checks = new StringBuilder();
                for (Map.Entry<String, Integer> c : tally.perCheck.entrySet()) {
                    checks.append(checks.length() == 0 ? "" : ", ")
                            .append(c.getKey()).append(' ').append(c.getValue());
                }
                // The window is shown in whole minutes, at least 1. A 10-minute window gives 10,
                // and a 30-second forced window gives 1.
                detail = tally.count + Lang.t(" esenzioni in ", " exemptions in ")
                        + Math.max(1L, (now - since) / 60_000L) + Lang.t(" min su ", " min on ")
                        + tally.players.size() + Lang.t(" giocatori (", " players (") + checks
                        + Lang.t("), la piu' lunga ", "), the longest ") + seconds(tally.longest);
            }
            if (enabled) {
                // This goes straight to the queue rather than through record(). A summary line is
                // therefore never sent to Discord, and its target is always "-".
                pending.add(encode(new Entry(now, "API " + plugin, null, EXEMPT_API, NONE, detail)));
            }
        }
    }

    /* ---- What Discord gets ---- */

    /**
     * Is this one worth a Discord message? Staff membership changes, a whole-player exemption,
     * and a change to a command path in the config.
     */
    public static boolean risky(Entry e) {
        String action = e.action();
        String detail = e.detail() == null ? "" : e.detail();
        switch (action) {
            case STAFF_ADD, STAFF_REMOVE -> {
                return true;
            }
            case EXEMPT, EXEMPT_API -> {
                // A "* " prefix marks a whole-player exemption, the form onApiExempt() writes.
                return detail.startsWith("* ");
            }
            case CONFIG -> {
                int colon = detail.indexOf(':');
                // The path is the text before the first colon, lower-cased. The last segment
                // follows the final dot, or is the whole path when there is no dot.
                // "alerts.punish-command: x" gives "punish-command", which is risky.
                String path = (colon < 0 ? detail : detail.substring(0, colon)).toLowerCase(Locale.ROOT);
                String last = path.substring(path.lastIndexOf('.') + 1);
                return last.contains("command") || path.startsWith("external-commands.")
                        || path.startsWith("comandi-esterni.");
            }
            default -> {
                return false;
            }
        }
    }

    /** The Discord line for one entry. */
    static String discordLine(Entry e) {
        return ":shield: **" + e.actor() + "** " + label(e.action())
                + (isNone(e.target()) ? "" : " **" + e.target() + "**")
                + (e.detail() == null || e.detail().isEmpty() ? "" : " - " + e.detail());
    }

    /* ---- The menu ---- */

    /** The usage line of the audit command. */
    public static String usage() {
        return Lang.t("&cUso: /prisma audit [staff|giocatore|azione] [pagina]",
                "&cUsage: /prisma audit [staff|player|action] [page]");
    }

    /** One line for a disabled log. */
    public static String off() {
        return Lang.t("&7Il registro dello staff e' spento (audit.enabled).",
                "&7The staff log is off (audit.enabled).");
    }

    /** One line for a log that could not be read. */
    public static String error(Throwable ex) {
        return Lang.t("&cRegistro dello staff non leggibile: ", "&cCould not read the staff log: ")
                + ex.getMessage();
    }

    /** The header above one page: how much matched, and where we are. */
    public static String header(Page page) {
        return Lang.t("&8&m----------&r &bRegistro dello staff", "&8&m----------&r &bStaff log")
                + (page.filter() == null ? "" : " &7(" + page.filter() + ")")
                + " &8(" + page.total() + Lang.t(", pagina ", ", page ") + (page.page() + 1)
                + "/" + page.pages() + ") &8&m----------";
    }

    /** What an empty page says instead of its lines, or null when it has some. */
    public static String empty(Page page) {
        if (page.total() > 0) {
            return null;
        }
        return page.filter() == null ? Lang.t("&7Nessuna azione registrata.", "&7No action recorded.")
                : Lang.t("&7Nessuna azione per ", "&7No action for ") + page.filter() + ".";
    }

    /** One row of the log, in ONE line: time, actor, action, target and detail. */
    public static String line(Entry e) {
        String color = risky(e) ? "&c" : "&e";
        // The menu shows the system zone without the year, unlike the full stamp in the file.
        return "&8" + Instant.ofEpochMilli(e.time()).atZone(ZoneId.systemDefault()).format(WHEN)
                + " &f" + e.actor() + " " + color + label(e.action())
                + (isNone(e.target()) ? "" : " &f" + e.target())
                + (e.detail() == null || e.detail().isEmpty() ? "" : " &7" + e.detail());
    }

    /** The page-turning buttons below the last row: previous, next, and back to everything. */
    public static List<ToolText.Button> nav(Page page) {
        List<ToolText.Button> out = new ArrayList<>();
        String base = "/prisma audit " + (page.filter() == null ? "" : page.filter() + " ");
        if (page.page() > 0) {
            // page() is zero-based, so it is already the 1-based number of the previous page.
            // Zero-based 2, shown as 3, links to "2".
            out.add(new ToolText.Button(Lang.t("&a[\u00ab Precedente] ", "&a[\u00ab Previous] "), base + page.page(),
                    Lang.t("&7Pagina ", "&7Page ") + page.page()));
        }
        if (page.page() + 1 < page.pages()) {
            // The next page in 1-based form is page() + 2.
            out.add(new ToolText.Button(Lang.t("&a[Successiva \u00bb] ", "&a[Next \u00bb] "), base + (page.page() + 2),
                    Lang.t("&7Pagina ", "&7Page ") + (page.page() + 2)));
        }
        if (page.filter() != null) {
            out.add(new ToolText.Button(Lang.t("&e[Tutto] ", "&e[Everything] "), "/prisma audit",
                    Lang.t("&7Togli il filtro", "&7Remove the filter")));
        }
        return out;
    }

    /** What an {@code audit} request asks for. */
    public record Query(String filter, int page) {
    }

    /**
     * Read {@code [filter] [page]} out of the rest of a command. A number ends up in the page,
     * anything else in the filter, so they can come in any order and "2" alone is page 2.
     * "*", "all" and "tutto" clear the filter.
     *
     * @param from where the arguments start
     */
    public static Query parseQuery(String[] args, int from) {
        String filter = null;
        int page = 0;
        for (int i = from; i < args.length; i++) {
            try {
                // Page numbers are typed 1-based and stored 0-based, and 0 or less becomes page 0.
                // A number outside the int range fails to parse and becomes the filter. A later
                // argument overrides an earlier one of the same kind.
                page = Math.max(0, Integer.parseInt(args[i]) - 1);
            } catch (NumberFormatException notANumber) {
                filter = (args[i].equals("*") || args[i].equalsIgnoreCase("all")
                        || args[i].equalsIgnoreCase("tutto")) ? null : args[i];
            }
        }
        return new Query(filter, page);
    }

    /** The words the log speaks: past tense, somebody DID this. */
    public static String label(String action) {
        return switch (action) {
            case BAN -> Lang.t("ha bannato", "banned");
            case KICK -> Lang.t("ha espulso", "kicked");
            case WARN -> Lang.t("ha avvisato", "warned");
            case UNBAN -> Lang.t("ha sbannato", "unbanned");
            case BANWAVE_ADD -> Lang.t("ha messo in banwave", "queued for the banwave");
            case BANWAVE_REMOVE -> Lang.t("ha tolto dalla banwave", "removed from the banwave");
            case BANWAVE_START -> Lang.t("ha lanciato la banwave", "started the banwave");
            case BANWAVE_CLEAR -> Lang.t("ha svuotato la banwave", "cleared the banwave");
            case STAFF_ADD -> Lang.t("ha nominato staff", "appointed as staff");
            case STAFF_REMOVE -> Lang.t("ha tolto dallo staff", "removed from the staff");
            case EXEMPT -> Lang.t("ha esentato", "exempted");
            case EXEMPT_OFF -> Lang.t("ha tolto le esenzioni a", "removed the exemptions of");
            case EXEMPT_API -> Lang.t("esenzioni dall'API", "API exemptions");
            case CONFIG -> Lang.t("ha cambiato", "changed");
            case RELOAD -> Lang.t("ha ricaricato la config", "reloaded the config");
            case FREEZE -> Lang.t("ha bloccato", "froze");
            case UNFREEZE -> Lang.t("ha sbloccato", "released");
            case VANISH -> Lang.t("ha messo in vanish", "vanished");
            case UNVANISH -> Lang.t("ha tolto dal vanish", "unvanished");
            case WATCH -> Lang.t("sorveglia", "watches");
            case UNWATCH -> Lang.t("non sorveglia piu'", "stopped watching");
            case ALTS_FORGET -> Lang.t("ha cancellato le impronte di", "deleted the fingerprints of");
            case TEST -> Lang.t("ha provato", "tested");
            case REPLAY -> Lang.t("ha salvato il replay di", "saved the replay of");
            case RECORD -> Lang.t("ha avviato la registrazione di", "started recording");
            case RECORD_STOP -> Lang.t("ha fermato la registrazione di", "stopped recording");
            default -> action;
        };
    }

    /* ---- The file ---- */

    private void flushQuietly() {
        /* A bad disk must not kill the writer thread: it has to come back and try again. */
        try {
            flush();
        } catch (RuntimeException ex) {
            logger.warning("Staff log: write failed: " + ex);
        }
    }

    /** Append everything pending to the file, in one write. */
    private void flush() {
        if (pending.isEmpty()) {
            return;
        }
        StringBuilder batch = new StringBuilder();
        String line;
        // The queue is drained until empty. Lines added during the drain may still land in this
        // batch.
        while ((line = pending.poll()) != null) {
            batch.append(line).append('\n');
        }
        File folder = file.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            logger.warning(Lang.t("Registro dello staff: impossibile creare ",
                    "Staff log: unable to create ") + folder.getAbsolutePath());
            return;
        }
        try {
            // Each flush is one append, and the file is created on the first one.
            Files.write(file.toPath(), batch.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            logger.warning(Lang.t("Registro dello staff: scrittura fallita: ",
                    "Staff log: write failed: ") + ex.getMessage());
        }
    }

    /** Read one page of matching entries, newest first. */
    private Page read(String filter, int page, int pageSize) throws IOException {
        List<Entry> matching = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                Entry e = decode(line);
                if (e != null && matches(e, filter)) {
                    matching.add(e);
                }
            }
        }
        // The file holds oldest first, so reversing gives newest first.
        Collections.reverse(matching);
        int size = Math.max(1, pageSize);
        // This is ceiling division with at least one page. 45 matches at 20 per page give (45 +
        // 19) / 20 = 3 pages, and no matches give 1.
        int pages = Math.max(1, (matching.size() + size - 1) / size);
        // An out-of-range page is clamped. Page 9 of 3 pages shows zero-based page 2, the last.
        int p = Math.max(0, Math.min(page, pages - 1));
        List<Entry> slice = matching.subList(Math.min(matching.size(), p * size),
                Math.min(matching.size(), p * size + size));
        // The slice is copied so the page does not keep a view onto the whole matching list.
        return new Page(filter, new ArrayList<>(slice), matching.size(), p, pages);
    }

    static boolean matches(Entry e, String filter) {
        if (filter == null) {
            return true;
        }
        String f = filter.toLowerCase(Locale.ROOT);
        /* An action matches itself AND its subactions ("banwave" matches "banwave.add"), an actor
         * by name, and the target, which is how "everything about somebody" comes out in one
         * query. */
        String action = e.action().toLowerCase(Locale.ROOT);
        // "banwave" matches "banwave" and every "banwave.*" action, but not an action that merely
        // begins with those letters.
        if (action.equals(f) || action.startsWith(f + ".")) {
            return true;
        }
        String actor = e.actor() == null ? "" : e.actor().toLowerCase(Locale.ROOT);
        // "api <plugin>" lets a bare plugin name find API lines. The target is compared ignoring
        // case, and a null target never matches.
        return actor.equals(f) || actor.equals("api " + f) || f.equalsIgnoreCase(e.target());
    }

    /** Drop time-stamped lines older than retention and blank lines, and cap the file. */
    void prune(long now) {
        if (!file.exists()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            // Zero days means no age limit: the cutoff becomes Long.MIN_VALUE. The day count is
            // widened to long here, so 365 days gives 31_536_000_000 ms without int overflow.
            long cutoff = keepDays > 0 ? now - keepDays * 86_400_000L : Long.MIN_VALUE;
            List<String> kept = new ArrayList<>(lines.size());
            for (String line : lines) {
                Entry e = decode(line);
                // A line that decodes is kept only if it is not older than the cutoff. A line that
                // does not decode is kept unless it is blank.
                if (e == null ? !line.isBlank() : e.time() >= cutoff) {
                    /* Non-blank lines we cannot read are kept: never throw away something we do
                     * not understand. */
                    kept.add(line);
                }
            }
            if (kept.size() > MAX_LINES) {
                // The file is appended oldest first, so the tail holds the newest MAX_LINES lines.
                kept = new ArrayList<>(kept.subList(kept.size() - MAX_LINES, kept.size()));
            }
            // The file is rewritten only when a line was actually dropped.
            if (kept.size() != lines.size()) {
                Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
                logger.info(Lang.t("Registro dello staff: ", "Staff log: ") + (lines.size() - kept.size())
                        + Lang.t(" righe vecchie cancellate.", " old lines deleted."));
            }
        } catch (IOException ex) {
            logger.warning(Lang.t("Registro dello staff: pulizia fallita: ", "Staff log: cleanup failed: ")
                    + ex.getMessage());
        }
    }

    /** One entry as one tab-separated line. */
    static String encode(Entry e) {
        // The stamp has second precision in the system zone. Millis are lost, and decode() turns
        // it back into epoch millis with the zone in force at read time.
        String when = Instant.ofEpochMilli(e.time()).atZone(ZoneId.systemDefault()).format(STAMP);
        // The field order is time, actor, action, target, detail, then the actor UUID last.
        // decode() reads the same indices, so both must change together.
        return when + '\t' + clean(e.actor()) + '\t' + clean(e.action()) + '\t' + clean(e.target()) + '\t'
                + clean(e.detail()) + '\t' + (e.actorId() == null ? NONE : e.actorId().toString());
    }

    /** The inverse of encode(), or null for a line we do not read. */
    static Entry decode(String line) {
        // The -1 limit keeps trailing empty fields, so a line whose last field is empty still
        // splits into six parts.
        String[] parts = line.split("\t", -1);
        if (parts.length < 6) {
            return null;
        }
        try {
            long time = LocalDateTime.parse(parts[0], STAMP).atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli();
            // "-" or an empty field means no UUID. A malformed UUID throws
            // IllegalArgumentException, and the whole line is then treated as unreadable.
            UUID id = (parts[5].equals(NONE) || parts[5].isEmpty()) ? null : UUID.fromString(parts[5].trim());
            // A stored "-" detail comes back as "", which the display skips. Other fields keep
            // "-", and isNone() handles the target.
            return new Entry(time, parts[1], id, parts[2], parts[3], parts[4].equals(NONE) ? "" : parts[4]);
        } catch (DateTimeParseException | IllegalArgumentException broken) {
            return null;
        }
    }

    private static String clean(String value) {
        // Null and empty both become "-", so no field is ever empty in the file.
        if (value == null || value.isEmpty()) {
            return NONE;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Tabs and line breaks become spaces, so one entry always stays one line with exactly
            // six fields.
            out.append(c == '\t' || c == '\n' || c == '\r' ? ' ' : c);
        }
        return out.toString();
    }

    private static boolean isNone(String value) {
        return value == null || value.isEmpty() || value.equals(NONE);
    }

    /** A value for display and for the log: secrets become "(hidden)", the rest is capped. */
    public static String shown(String path, String value) {
        if (value == null) {
            return Lang.t("(vuoto)", "(empty)");
        }
        String lower = path.toLowerCase(Locale.ROOT);
        // Secret-looking paths are hidden before the length cap, so no part of such a value is
        // shown.
        if (lower.contains("webhook") || lower.contains("token") || lower.contains("password")
                || lower.contains("secret")) {
            return Lang.t("(nascosto)", "(hidden)");
        }
        // Longer values are cut to 57 characters plus "...", 60 in all.
        return value.length() > 60 ? value.substring(0, 57) + "..." : value;
    }

    /** A duration, in seconds, for display. */
    public static String seconds(long ms) {
        double s = ms / 1000D;
        // Whole seconds print without decimals: 60000 gives "60 s" and 1500 gives "1.5 s".
        // Locale.ROOT keeps the decimal point a dot.
        return (s == Math.rint(s) ? String.valueOf((long) s) : String.format(Locale.ROOT, "%.1f", s)) + " s";
    }
}
