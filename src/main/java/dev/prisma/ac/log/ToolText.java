/*
 * Builds the chat text, in Italian or English through Lang.t and with & colour codes, for the
 * staff commands that show flag history, check statistics, manual exemptions and exact-engine
 * diagnostics. For the history, logsQuery turns the command arguments into a filter and a 0-based
 * page. The header, summary, check chips, entries and navigation are then read from one
 * FlagLog.Page. Each Button carries a /prisma logs command that reopens the view with another
 * filter or page. stats renders FlagStats rows over a window in milliseconds produced by window(),
 * and exempt changes the player's CheckGate and can log the change to StaffAudit.
 */
package dev.prisma.ac.log;

import dev.prisma.ac.data.CheckGate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.physics.ExactEngine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/*
 * The read-only tools' view: /prisma logs, stats, exempt and physics, per locale.
 */
public final class ToolText {

    /**
     * Prepended only to the confirmations that exempt returns.
     */
    public static final String PREFIX = "&8[&bPrisma&8] ";

    /**
     * No year is shown; date() applies this pattern in the server's default time zone.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM HH:mm:ss");

    private ToolText() {}

    /** A clickable chip: label, command run on click and hover text. */
    public record Button(String label, String command, String hover) {}

    /**
     * A null check means no filter, and page is 0-based.
     */
    public record LogsQuery(String check, int page) {}

    public static String logsUsage() {
        return Lang.t("&cUso: /prisma logs <giocatore> [check|categoria] [pagina]",
                "&cUsage: /prisma logs <player> [check|category] [page]");
    }

    public static String logsUnknown(String name) {
        return "&c" + name + Lang.t(" non ha flag registrati (o il nome e' sbagliato).",
                " has no recorded flags (or the name is wrong).");
    }

    public static String logsError(Throwable t) {
        return Lang.t("&cStorico non leggibile: ", "&cCould not read the history: ") + t.getMessage();
    }

    /**
     * The arguments after the player: a number stands for the page, a word for the filter
     * ("all", "tutti" and "*" clear it).
     */
    public static LogsQuery logsQuery(String[] args, int from) {
        String check = null;
        int page = 0;
        // Every argument after the player is read in turn, and a later one of the same kind
        // replaces an earlier one: "3 fly" gives page 2 with filter fly, and "fly all" ends with
        // no filter.
        for (int i = from; i < args.length; i++) {
            try {
                // Turns the 1-based page typed by the user into a 0-based one, with a floor at
                // zero: "3" gives 2, and "0" or "-4" both give 0.
                page = Math.max(0, Integer.parseInt(args[i]) - 1);
            } catch (NumberFormatException nan) {
                check = args[i].equalsIgnoreCase("all") || args[i].equalsIgnoreCase("tutti")
                        || args[i].equals("*") ? null : args[i];
            }
        }
        return new LogsQuery(check, page);
    }

    public static String logsHeader(FlagLog.Page page, String check) {
        // Shows page() + 1, so the first page reads "1/3" when pages() is 3; the " for check" part
        // is added only with a filter.
        return Lang.t("&8&m----------&r &bFlag di &f", "&8&m----------&r &bFlags of &f") + page.name()
                + " &8(" + page.total() + (check == null ? "" : Lang.t(" di ", " for ") + check)
                + Lang.t(", pagina ", ", page ") + (page.page() + 1) + "/" + page.pages() + ") &8&m----------";
    }

    /** Period and summary per check: null when there is nothing to say. */
    public static String logsSummary(FlagLog.Page page, String check) {
        // An empty result still gets a line, so a caller can show it instead of an empty page.
        if (page.total() == 0) {
            return check == null ? Lang.t("&7Nessun flag registrato.", "&7No flags recorded.")
                    : Lang.t("&7Nessun flag di &f", "&7No flags for &f") + check + "&7.";
        }
        // A filtered view gets no date range, only the unfiltered one does.
        if (check != null) return null;
        return Lang.t("&7Dal &f", "&7From &f") + date(page.first())
                + Lang.t(" &7al &f", " &7to &f") + date(page.last());
    }

    public static String logsChecksLabel() {
        return "&7Check: ";
    }

    /** Up to eight checks of the page, to narrow it down with a click. */
    public static List<Button> logsChecks(FlagLog.Page page) {
        List<Button> buttons = new ArrayList<>();
        for (Map.Entry<String, Integer> c : page.perCheck().entrySet()) {
            // The chips follow the iteration order of perCheck() and stop after eight.
            if (buttons.size() >= 8) break;
            // The click command has no page number, so the filtered view opens on its first page.
            buttons.add(new Button("&b" + c.getKey() + " &f" + c.getValue() + "  ",
                    "/prisma logs " + page.name() + " " + c.getKey(),
                    Lang.t("&7Solo i flag di &f", "&7Only the flags of &f") + c.getKey()));
        }
        return buttons;
    }

    public static String logsEntry(FlagLog.Entry e) {
        // Longer texts are cut to 57 characters plus "...", exactly 60 in all; the full text stays
        // in the hover.
        String info = e.info().length() > 60 ? e.info().substring(0, 57) + "..." : e.info();
        return "&8" + date(e.time()) + " &b" + e.check() + " &7" + info;
    }

    public static String logsEntryHover(FlagLog.Entry e) {
        return "&b" + e.category() + " &f" + e.check() + "\n&7" + e.info()
                + Lang.t("\n\n&7Quando: &f", "\n\n&7When: &f") + date(e.time())
                + Lang.t("\n&7VL totale: &f", "\n&7Total VL: &f") + e.vl()
                + "\n&7Ping: &f" + e.ping() + " ms"
                + Lang.t("\n&7Mondo: &f", "\n&7World: &f") + e.world();
    }

    public static List<Button> logsNav(FlagLog.Page page, String check) {
        List<Button> nav = new ArrayList<>();
        // The trailing space lets each button append its page number straight away.
        String base = "/prisma logs " + page.name() + (check == null ? "" : " " + check) + " ";
        if (page.page() > 0) {
            // page() is 0-based and pages show 1-based: previous = page() as it comes out.
            nav.add(new Button(Lang.t("&a[\u00ab Precedente] ", "&a[\u00ab Previous] "), base + page.page(),
                    Lang.t("&7Pagina ", "&7Page ") + page.page()));
        }
        if (page.page() + 1 < page.pages()) {
            // Next is the one you are on (page() 0-based) +1, also 1-based = page() + 2.
            nav.add(new Button(Lang.t("&a[Successiva \u00bb] ", "&a[Next \u00bb] "), base + (page.page() + 2),
                    Lang.t("&7Pagina ", "&7Page ") + (page.page() + 2)));
        }
        // This button drops both the filter and the page, so it goes back to the first unfiltered
        // page.
        if (check != null) {
            nav.add(new Button(Lang.t("&e[Tutti i check] ", "&e[All checks] "),
                    "/prisma logs " + page.name(), Lang.t("&7Togli il filtro", "&7Remove the filter")));
        }
        return nav;
    }

    public static String date(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(WHEN);
    }

    /** The window of the stats, in hours: 1 to 24, one hour when it is wrong. */
    public static long window(String token) {
        // With no token the window is one hour, 3,600,000 ms.
        if (token == null) return 3_600_000L;
        // Strips the "h" and "ore" suffixes, so "6h", "6ore" and "6 ore" all become "6".
        String h = token.toLowerCase(Locale.ROOT).replace("h", "").replace("ore", "").trim();
        try {
            // Clamps to 1 to 24 hours: "48" gives 24 h, "0" gives 1 h, and "12h" gives 43,200,000
            // ms.
            return Math.max(1, Math.min(24, Integer.parseInt(h))) * 3_600_000L;
        } catch (NumberFormatException nan) {
            return 3_600_000L;
        }
    }

    /**
     * The colour of the dot: red at or above the warning percent, yellow from half of it
     * or with false positives in the window, green otherwise.
     */
    public static String health(FlagStats.Row r, double minWarnPercent) {
        // With a warning percent of 10, a 12% row is red, a 6% row is yellow, and a 3% row is
        // green unless it had false positives in the window.
        if (r.percent() >= minWarnPercent) return "&c\u25CF";
        if (r.percent() >= minWarnPercent / 2 || r.fpWindow() > 0) return "&e\u25CF";
        return "&a\u25CF";
    }

    /** The whole panel: a header line, then one line per row, or a single line if there are no flags. */
    public static List<String> stats(FlagStats stats, long window, long now, double minWarnPercent) {
        List<String> out = new ArrayList<>();
        List<FlagStats.Row> rows = stats.rows(window, now);
        // Note when the collected data covers less than the whole window.
        long covered = stats.coveredMs(window, now);
        // No note when the data span the whole window; under 60,000 ms it says less than a minute;
        // otherwise duration() words the span, so 1,800,000 ms reads "30 minutes".
        String coveredLabel = covered >= window ? ""
                : covered < 60_000 ? Lang.t(", dati da meno di un minuto", ", less than a minute of data")
                : Lang.t(", dati di ", ", data for ") + duration(covered);
        // Whole hours are exact here because window() always returns a multiple of 3,600,000.
        out.add(Lang.t("&bStatistiche dei check &8(ultime ", "&bCheck statistics &8(last ")
                + (window / 3_600_000L) + " h" + coveredLabel + ")");
        // The header line is kept even when there are no rows.
        if (rows.isEmpty()) out.add(Lang.t("&7Nessun flag.", "&7No flags."));
        for (FlagStats.Row r : rows) {
            // The precision part appears only once at least one verdict exists; Tuning.percent
            // prints "-" when precision is NaN.
            out.add(health(r, minWarnPercent) + " &f" + r.check()
                    + " &7" + r.flags() + Lang.t(" flag, ", " flags, ") + r.players() + "/" + r.online()
                    + Lang.t(" giocatori (", " players (") + Math.round(r.percent()) + "%)"
                    + (r.fpTotal() + r.tpTotal() > 0
                    ? Lang.t(", precisione &f", ", precision &f") + Tuning.percent(r.precision())
                    + " &8(" + r.tpTotal() + Lang.t(" giusti, ", " correct, ") + r.fpTotal() + Lang.t(" falsi)", " false)") : ""));
        }
        return out;
    }

    public static String exemptUsage() {
        return Lang.t("&cUso: /prisma exempt <giocatore> <check|categoria|*> <secondi>  oppure  off",
                "&cUsage: /prisma exempt <player> <check|category|*> <seconds>  or  off");
    }

    /** Manual exemption: without a check it only shows the current state. */
    public static String exempt(PlayerData data, String name, String what, String secondsStr, long now) {
        // With no actor, nothing is written to the staff audit.
        return exempt(data, name, what, secondsStr, now, null, null);
    }

    /** As above, and written to the staff audit when an actor is given. */
    public static String exempt(PlayerData data, String name, String what, String secondsStr, long now,
                                String actorName, UUID actorId) {
        // Without a check the call only reports the gate and changes nothing.
        if (what == null) return "&7" + name + ": " + describeGate(data, now);
        if (what.equalsIgnoreCase("off")) {
            // "off" removes every exemption through the "*" key, whatever was typed after it.
            data.getGate().unexempt("*");
            if (actorName != null) StaffAudit.log(actorName, actorId, "exempt.off", name, "");
            return PREFIX + Lang.t("&7Esenzioni di &f", "&7Exemptions of &f") + name
                    + Lang.t(" &7tolte.", " &7removed.");
        }
        if (secondsStr == null) return Lang.t("&cUso: /prisma exempt ", "&cUsage: /prisma exempt ") + name + " " + what
                + Lang.t(" <secondi>", " <seconds>");
        double seconds;
        // A value that does not parse becomes NaN; NaN and "Infinity" are both rejected by the
        // isFinite test on the next line.
        try { seconds = Double.parseDouble(secondsStr); } catch (NumberFormatException e) { seconds = Double.NaN; }
        if (!Double.isFinite(seconds)) return Lang.t("&cSecondi non validi: ", "&cInvalid seconds: ") + secondsStr;
        // Out-of-range values are clamped rather than refused: "0" becomes 0.05 s (50 ms), and
        // "7200" becomes 3600 s.
        seconds = Math.max(0.05, Math.min(3600, seconds));
        // The cast truncates to whole milliseconds, so 1.2345 s is stored as 1234 ms.
        data.getGate().exempt(what, (long) (seconds * 1000), now);
        // The audit and the reply both use the name as normalised by CheckGate.key, not the raw
        // argument.
        if (actorName != null) StaffAudit.log(actorName, actorId, "exempt", name,
                CheckGate.key(what) + " " + StaffAudit.seconds((long) (seconds * 1000)));
        // Shows the clamped value, so asking for 7200 replies "3600 s".
        return PREFIX + "&f" + name + Lang.t(" &7esentato da &f", " &7exempt from &f") + CheckGate.key(what)
                + Lang.t(" &7per &f", " &7for &f") + number(seconds) + " s&7.";
    }

    /** The player's active exemptions and exemption zone, as one line. */
    public static String describeGate(PlayerData data, long now) {
        // Each value is shown in whole seconds, divided by 1000 and rounded down with a floor of
        // 1: 400 shows as 1 s and 2500 as 2 s.
        Map<String, Long> active = data.getGate().activeExemptions(now);
        StringBuilder sb = new StringBuilder();
        if (active.isEmpty()) {
            sb.append(Lang.t("&7nessuna esenzione", "&7no exemptions"));
        } else {
            sb.append(Lang.t("&eesentato da ", "&eexempt from "));
            boolean first = true;
            for (Map.Entry<String, Long> e : active.entrySet()) {
                sb.append(first ? "" : ", ").append("&f").append(e.getKey())
                        .append(" &8(").append(Math.max(1, e.getValue() / 1000)).append(" s)&e");
                first = false;
            }
        }
        // The zone part is appended whether or not there are exemptions, after a semicolon.
        if (!data.getGate().getZone().isEmpty()) {
            sb.append(Lang.t("&7; zona &f", "&7; zone &f")).append(data.getGate().getZoneLabel())
                    .append(Lang.t(" &7senza &f", " &7without &f")).append(String.join(", ", data.getGate().getZone()));
        }
        return sb.toString();
    }

    /** Usage line of the physics command. */
    public static String physicsUsage() {
        return Lang.t("&cUso: /prisma fisica <giocatore>", "&cUsage: /prisma physics <player>");
    }

    /** The exact engine's own numbers: what it judges and, above all, why it ignores you. */
    public static List<String> physics(PlayerData data) {
        List<String> out = new ArrayList<>();
        out.add("&8&m--------------------");
        out.add(Lang.t("&7Motore esatto di &f", "&7Exact engine of &f") + data.getName()
                + Lang.t(" &8(fase 1: terra e aria, client 1.21.2+)", " &8(phase 1: ground and air, client 1.21.2+)"));
        // The engine's own statistics lines are copied into the panel unchanged.
        out.addAll(data.getExactEngine().getStats().lines());
        // The engine's physics note, if it has one.
        String vfp26 = data.getExactEngine().getVfp26Note();
        if (vfp26 != null) out.add(Lang.t("&7Fisica: &f", "&7Physics: &f") + vfp26);
        // A judged tick shows its offset to five decimals and the variant used; an unjudged one
        // shows its reason.
        ExactEngine.Result last = data.getExactEngine().getLast();
        if (last != null) {
            out.add(Lang.t("&7Ultimo tick: ", "&7Last tick: ") + (last.judged
                    ? Lang.t("&fscarto ", "&foffset ") + String.format(Locale.ROOT, "%.5f", last.offset) + " &8" + last.variant
                    : Lang.t("&8non giudicato (", "&8not judged (") + last.reason + ")"));
        }
        out.add(Lang.t("&8Onesti: quasi tutti gli scarti sotto 0.001. Se no, mandami queste righe.",
                "&8Legit players: nearly all offsets below 0.001. If not, send me these lines."));
        return out;
    }

    public static String number(double value) {
        // Whole values under 1e12 print without a decimal point, so 30.0 gives "30".
        if (value == Math.rint(value) && Math.abs(value) < 1e12) return String.valueOf((long) value);
        // Other values are rounded half-up to six decimals with trailing zeros dropped: 0.05 stays
        // "0.05", and 1.23456789 gives "1.234568".
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    public static String duration(long ms) {
        // Zero or a negative span counts as permanent.
        if (ms <= 0) return Lang.t("permanente", "permanent");
        // Rounds to the nearest minute with a floor of one: 30,000 ms gives 1 minute, and 89,000
        // ms gives 1 (from 1.48).
        long minutes = Math.max(1, Math.round(ms / 60000.0));
        long days = minutes / 1440;
        long hours = minutes % 1440 / 60;
        long mins = minutes % 60;
        List<String> parts = new ArrayList<>();
        if (days > 0) parts.add(days + (days == 1 ? Lang.t(" giorno", " day") : Lang.t(" giorni", " days")));
        if (hours > 0) parts.add(hours + (hours == 1 ? Lang.t(" ora", " hour") : Lang.t(" ore", " hours")));
        // Minutes are dropped once there is a day: 1,441 minutes reads "1 day" only, and 1,500
        // minutes reads "1 day and 1 hour".
        if (mins > 0 && days == 0) parts.add(mins + (mins == 1 ? Lang.t(" minuto", " minute") : Lang.t(" minuti", " minutes")));
        return String.join(Lang.t(" e ", " and "), parts);
    }
}
