/*
 * Dispatches the staff tool subcommands and the alert filter actions, and turns each one into chat
 * output. handle maps a subcommand and its aliases to one private handler, and most handlers read
 * the StaffTools instance fetched from the plugin. It returns false when the tools are unavailable
 * or the name is unknown, so the caller can route the command elsewhere. Queries on the audit and
 * flag logs complete asynchronously, and their results are sent from a task scheduled on the main
 * thread. Clickable lines are built from TextComponent buttons that run a /prisma command, and
 * sendComponent falls back to plain legacy text for senders that are not players.
 */
package dev.prisma.ac.command;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.menu.StatsMenu;
import dev.prisma.ac.log.FlagStats;
import dev.prisma.ac.log.StaffAudit;
import dev.prisma.ac.log.ToolText;
import dev.prisma.ac.log.Tuning;
import dev.prisma.ac.staff.AlertFilters;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.StaffTools;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * I comandi degli strumenti per lo staff: storico degli alert, statistiche, voti
 * falso positivo/giusto, taratura delle soglie, esenzioni, replay e registro dello staff.
 */
public final class ToolsCommand {

    /**
     * I sottocomandi gestiti da questa classe.
     */
    public static final List<String> SUBCOMMANDS = Arrays.asList(
            "logs", "stats", "fp", "confirm", "tuning", "exempt", "replay", "audit");

    /**
     * Quante righe per pagina in chat.
     */
    private static final int PAGE = 10;

    /**
     * Source of the tools, staff panel, config, player data and alert viewers, and also the owner
     * passed to every scheduled task.
     */
    private final PrismaPlugin plugin;

    /**
     * Stores only the plugin. The tools are looked up again on each call, so tools that are
     * switched off later make handle return false from then on.
     */
    public ToolsCommand(final PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Esegue un sottocomando di questa classe (anche con i suoi alias).
     *
     * @return false se il sottocomando non e' di questa classe o gli strumenti sono spenti.
     */
    public boolean handle(final String sub, final CommandSender sender, final String[] args) {
        // Fetched per call rather than cached. A null here means the tools are off right now, and
        // the caller gets false for every subcommand, including known ones.
        final StaffTools tools = plugin.getTools();
        if (tools == null) {
            return false;
        }
        // Several aliases share one handler. fp and confirm differ only in the right flag passed
        // to vote. Matching is exact and case-sensitive on the string as given.
        switch (sub) {
            case "logs", "log", "storico" -> logs(sender, args, tools);
            case "stats", "statistiche" -> stats(sender, args, tools);
            case "fp", "falso" -> vote(sender, args, tools, false);
            case "confirm", "vero", "giusto" -> vote(sender, args, tools, true);
            case "tuning", "taratura", "precisione" -> tuning(sender, args, tools);
            case "exempt", "esenta" -> exempt(sender, args);
            case "replay" -> replay(sender, args, tools);
            case "audit", "registro" -> audit(sender, args, tools);
            // Unknown names return false from inside the switch so the caller can try them
            // elsewhere. Known ones fall through to return true, even when their handler only
            // printed a usage message.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Il registro delle azioni dello staff, filtrabile e a pagine. La query e' asincrona,
     * le righe si mandano dal thread principale.
     */
    private void audit(final CommandSender sender, final String[] args, final StaffTools tools) {
        final StaffAudit log = tools.getAudit();
        if (!log.isEnabled()) {
            send(sender, StaffAudit.off());
        }
        // Filter and page are parsed from args starting at index 1, right after the subcommand
        // word.
        final StaffAudit.Query query = StaffAudit.parseQuery(args, 1);
        // The query runs off the main thread, and whenComplete can run on whichever thread
        // completed the future. All sending is therefore wrapped in runTask, which returns to the
        // server thread before the sender is touched. PAGE caps each page at 10 entries.
        log.query(query.filter(), query.page(), PAGE).whenComplete((page, error) -> org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            // A failed query prints only the error line, with no header and no navigation.
            if (error != null) {
                send(sender, StaffAudit.error(error));
                return;
            }
            send(sender, StaffAudit.header(page));
            // A non-null value is an extra notice printed under the header. Null means no notice.
            final String empty = StaffAudit.empty(page);
            if (empty != null) {
                send(sender, empty);
            }
            for (final StaffAudit.Entry e : page.entries()) {
                send(sender, StaffAudit.line(e));
            }
            // The navigation buttons are collected as extras of one empty component so they share
            // a single chat line.
            final TextComponent nav = new TextComponent("");
            for (final ToolText.Button b : StaffAudit.nav(page)) {
                nav.addExtra(button(b.label(), b.command(), b.hover()));
            }
            // getExtra stays null until something is added. Both checks keep an empty navigation
            // line from being sent when there are no buttons.
            if (nav.getExtra() != null && !nav.getExtra().isEmpty()) {
                sendComponent(sender, nav);
            }
        }));
    }

    /**
     * Lo storico degli alert di un giocatore. La query e' asincrona, la pagina si
     * manda dal thread principale.
     */
    private void logs(final CommandSender sender, final String[] args, final StaffTools tools) {
        // args[0] is the subcommand and args[1] the player name. Anything after that is parsed by
        // logsQuery.
        if (args.length < 2) {
            send(sender, ToolText.logsUsage());
            return;
        }
        final String name = args[1];
        // resolve turns a name into a UUID. A null result means the name is not known, and no
        // query is started.
        final java.util.UUID uuid = tools.resolve(name);
        if (uuid == null) {
            send(sender, ToolText.logsUnknown(name));
            return;
        }
        // The optional check filter and page number start at index 2. The same check value is
        // passed to the header, the summary and the navigation, so page links keep the filter.
        final ToolText.LogsQuery query = ToolText.logsQuery(args, 2);
        final String check = query.check();
        // The flag log query is asynchronous. Rendering goes back to the main thread through
        // runTask, and printLogs is reached only on success.
        tools.getFlagLog().query(uuid, check, query.page(), PAGE).whenComplete((result, error) -> org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) {
                send(sender, ToolText.logsError(error));
                return;
            }
            printLogs(sender, result, check, tools);
        }));
    }

    /**
     * Una pagina dello storico in chat: intestazione, riepilogo, pulsanti dei check,
     * una riga per alert con il suo hover, la navigazione e il link ai replay salvati.
     */
    private void printLogs(final CommandSender sender, final dev.prisma.ac.log.FlagLog.Page page, final String check,
                           final StaffTools tools) {
        // Output order is the header, an optional summary, the check buttons, one line per entry,
        // and then one navigation line.
        send(sender, ToolText.logsHeader(page, check));
        // A null summary is skipped.
        final String summary = ToolText.logsSummary(page, check);
        if (summary != null) {
            send(sender, summary);
        }
        // Each check button runs its own command. They all share one line that begins with the
        // coloured label.
        final List<ToolText.Button> checks = ToolText.logsChecks(page);
        if (!checks.isEmpty()) {
            // fromLegacyText turns the colour codes into component styles, so the label and the
            // buttons appended after it keep their own colours.
            final TextComponent line = new TextComponent(TextComponent.fromLegacyText(Text.color(ToolText.logsChecksLabel())));
            for (final ToolText.Button b : checks) {
                line.addExtra(button(b.label(), b.command(), b.hover()));
            }
            sendComponent(sender, line);
        }
        // Each entry gets its own chat line with a hover that carries the entry details. Console
        // senders get only the text, because sendComponent drops the hover for them.
        for (final dev.prisma.ac.log.FlagLog.Entry e : page.entries()) {
            final TextComponent line = new TextComponent(TextComponent.fromLegacyText(Text.color(ToolText.logsEntry(e))));
            line.setHoverEvent(hover(ToolText.logsEntryHover(e)));
            sendComponent(sender, line);
        }

        final TextComponent nav = new TextComponent("");
        for (final ToolText.Button b : ToolText.logsNav(page, check)) {
            nav.addExtra(button(b.label(), b.command(), b.hover()));
        }
        // Link ai replay salvati per questo giocatore.
        final java.util.List<java.io.File> replays = tools.getReplays().list(page.name());
        // The replay list is read on the main thread. The button shows the file count, and its
        // hover labels the file at index 0 as the latest. It is appended to the page navigation,
        // so a single page with saved replays still gets a navigation line.
        if (!replays.isEmpty()) {
            nav.addExtra(button(Lang.t("&6[Prove salvate: ", "&6[Saved evidence: ") + replays.size() + "]",
                    "/prisma replay list " + page.name(),
                    Lang.t("&7Replay salvati ai ban\n&8ultimo: ", "&7Replays saved on bans\n&8latest: ") + replays.get(0).getName()));
        }
        // Same guard as in audit: no buttons, and no saved replays, means no navigation line.
        if (nav.getExtra() != null && !nav.getExtra().isEmpty()) {
            sendComponent(sender, nav);
        }
    }

    /**
     * L'intervallo di tempo indicato dall'argomento, come lo legge {@link ToolText#window}.
     */
    public static long window(final String arg) {
        // Delegates unchanged. stats passes null when no window argument was typed.
        return ToolText.window(arg);
    }

    /**
     * Le statistiche degli alert: in gioco apre lo {@link StatsMenu}, da console manda
     * una tabella in chat.
     */
    private void stats(final CommandSender sender, final String[] args, final StaffTools tools) {
        // args[1] is optional. When it is missing, null is passed and ToolText.window decides the
        // window.
        final long window = window(args.length > 1 ? args[1] : null);
        // Players get the menu and return early. Only console and other non-player senders get the
        // text table.
        if (sender instanceof Player player) {
            new StatsMenu(plugin, player, null, window).open();
            return;
        }
        // The current time and the warn percent are passed in, so the table is computed against
        // the moment of the command.
        for (final String line : ToolText.stats(tools.getStats(), window, System.currentTimeMillis(),
                tools.getWarnPercent())) {
            send(sender, line);
        }
        send(sender, Lang.t("&8Voti [V]/[F] sugli alert -> /prisma taratura: precisione e consigli sulle soglie",
                "&8[V]/[F] votes on alerts -> /prisma tuning: precision and threshold advice"));
    }

    /**
     * Lo stato di salute di una riga delle statistiche.
     */
    public static String health(final dev.prisma.ac.log.FlagStats.Row r, final double warnPercent) {
        // Delegates unchanged to ToolText.health with the same threshold.
        return ToolText.health(r, warnPercent);
    }

    /**
     * Un voto su un alert (/prisma fp e /prisma vero): giusto o falso positivo. Il voto
     * si scrive in modo asincrono; un voto ripetuto troppo presto viene rifiutato.
     */
    private void vote(final CommandSender sender, final String[] args, final StaffTools tools, final boolean right) {
        // The command needs both a player and a check, so at least three args. The usage names fp
        // or vero depending on right, even when it was invoked through another alias.
        if (args.length < 3) {
            send(sender, Lang.t("&cUso: /prisma ", "&cUsage: /prisma ") + (right ? "vero" : "fp") + Lang.t(" <giocatore> <check>", " <player> <check>"));
            return;
        }
        final String name = args[1];
        // Lowercased with the root locale, so votes on one check group together whatever case the
        // staff member typed.
        final String check = args[2].toLowerCase(java.util.Locale.ROOT);
        final java.util.UUID uuid = tools.resolve(name);
        // info is the last alert detail stored for that player and check. A name that resolve does
        // not know still gets a vote, just with null info.
        final String info = uuid == null ? null : tools.getStats().lastInfo(uuid, check);
        // vote returns the line to persist, or null when it refuses a repeated vote from this
        // sender.
        final String line = tools.getStats().vote(sender.getName(), name, check, info, right,
                System.currentTimeMillis());
        if (line == null) {
            send(sender, Lang.t("&7Gia' votato da te meno di un minuto fa.", "&7You already voted less than a minute ago."));
            return;
        }
        // Only the append to the file is moved off the main thread. The counts used in the reply
        // are read right away from getStats.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> tools.getStats().append(line));

        final int good = tools.getStats().truePositives(check);
        final int bad = tools.getStats().falsePositives(check);
        // Precision is good / max(1, good + bad). For example, 8 correct and 2 false give 8 / 10 =
        // 0.8. With no votes, the max keeps the divisor at 1, so the result is 0 instead of NaN.
        send(sender, "&8[&bPrisma&8] " + Lang.t("&7Avviso di &f", "&7Alert from &f") + check + Lang.t(" &7su &f", " &7on &f") + name + ": "
                + (right ? Lang.t("&agiusto", "&acorrect") : Lang.t("&cfalso positivo", "&cfalse positive"))
                + Lang.t(" &8(precisione di ", " &8(precision of ") + check + ": "
                + Tuning.percent((double) good / Math.max(1, good + bad))
                + ", " + good + Lang.t(" giusti, ", " correct, ") + bad + Lang.t(" falsi)&7. Consigli: &f/prisma taratura&7.", " false)&7. Advice: &f/prisma tuning&7."));
    }

    /**
     * Il valore di {@code checks.<check>.<chiave>}, o null se non e' impostato. Se il
     * pannello staff e' acceso si legge il config del suo editor.
     */
    private Double current(final String check, final String key) {
        // When the staff panel exists, its editor config is read, which is the same config that
        // applyAdvice writes. Otherwise the plugin config is read.
        final org.bukkit.configuration.file.FileConfiguration cfg = plugin.getStaff() != null
                ? plugin.getStaff().getEditor().cfg()
                : plugin.getConfig();
        final String path = "checks." + check + "." + key;
        // isSet tells a missing key apart from a stored 0. A missing key gives null, which
        // applyAdvice treats as a key that cannot be changed.
        return cfg.isSet(path) ? cfg.getDouble(path) : null;
    }

    /**
     * I voti minimi per dare un consiglio (stats.minVotes, almeno 1).
     */
    private int minVotes() {
        // Defaults to 5 when stats.minVotes is absent. Zero or negative values are raised to 1.
        return Math.max(1, plugin.getConfig().getInt("stats.minVotes", 5));
    }

    /**
     * La precisione dei check secondo i voti [V]/[F] e i consigli sulle soglie: tutti i
     * check, il dettaglio di uno, oppure "apply" per scrivere un consiglio nel config.
     */
    private void tuning(final CommandSender sender, final String[] args, final StaffTools tools) {
        // apply needs a check, a key and a value, so five args. With fewer args, the word apply
        // falls through and is treated as a check name in the detail view.
        if (args.length >= 5 && (args[1].equalsIgnoreCase("apply") || args[1].equalsIgnoreCase("applica"))) {
            // The check is lowercased. Key and value are passed as typed, and the key is compared
            // case-sensitively later.
            applyAdvice(sender, args[2].toLowerCase(Locale.ROOT), args[3], args[4]);
            return;
        }
        // One entry per voted check. The list view below prints them in the order precision()
        // returns them.
        final List<FlagStats.Precision> all = tools.getStats().precision();
        if (args.length >= 2) {
            final String check = args[1].toLowerCase(Locale.ROOT);
            send(sender, Lang.t("&bPrecisione di &f", "&bPrecision of &f") + check
                    + Lang.t(" &8(voti [V]/[F] di sempre)", " &8([V]/[F] votes, all time)"));
            // Linear search. If several entries share the check name, the last one wins.
            FlagStats.Precision p = null;
            for (final FlagStats.Precision x : all) {
                if (x.check().equals(check)) {
                    p = x;
                }
            }
            // No entry means no votes for that check, so no signals and no advice are shown.
            if (p == null) {
                send(sender, Lang.t("&7Nessun voto. Sugli alert: &a[V] &7giusto, &c[F] &7falso positivo.",
                        "&7No votes. On alerts: &a[V] &7correct, &c[F] &7false positive."));
                return;
            }
            send(sender, Lang.t("&7Totale: &f", "&7Total: &f") + Tuning.percent(p.value()) + " &8(" + p.right()
                    + Lang.t(" giusti, ", " correct, ") + p.wrong() + Lang.t(" falsi)", " false)"));
            // signals(check) breaks the check's votes down by signal. The same call is made again
            // for advise below.
            for (final FlagStats.Precision s : tools.getStats().signals(check)) {
                send(sender, Lang.t("&8- &7segnale &f", "&8- &7signal &f") + s.signal() + "&7: " + Tuning.percent(s.value())
                        + " &8(" + s.right() + Lang.t(" giusti, ", " correct, ") + s.wrong()
                        + Lang.t(" falsi)", " false)"));
            }
            // advise gets current as the lookup for configured values and minVotes as a parameter.
            // A null result is printed by sendAdvice as all good.
            final Tuning.Advice a = Tuning.advise(p, tools.getStats().signals(check), this::current, minVotes());
            sendAdvice(sender, a, check);
            return;
        }
        send(sender, Lang.t("&bPrecisione dei check &8(voti [V]/[F] sugli alert, di sempre; dal peggiore)",
                "&bCheck precision &8([V]/[F] votes on alerts, all time; worst first)"));
        // With no votes at all, only guidance is printed, and no advice is computed.
        if (all.isEmpty()) {
            send(sender, Lang.t("&7Nessun voto ancora. Sugli alert: &a[V] &7se era giusto, &c[F] &7se era un falso positivo.",
                    "&7No votes yet. On alerts: &a[V] &7if it was correct, &c[F] &7if it was a false positive."));
            send(sender, Lang.t("&7Con qualche voto per check, qui Prisma dice quali soglie alzare.",
                    "&7With a few votes per check, Prisma tells you here which thresholds to raise."));
            return;
        }
        // Advice for all checks is computed once and then matched to each precision row by check
        // name.
        final List<Tuning.Advice> advice = Tuning.advise(tools.getStats(), this::current, minVotes());
        for (final FlagStats.Precision p : all) {
            Tuning.Advice a = null;
            for (final Tuning.Advice x : advice) {
                if (x.check().equals(p.check())) {
                    a = x;
                }
            }
            // Colour bands: below 0.6 is red, below 0.85 is yellow, anything else is green. For
            // example, 0.72 is yellow.
            final String color = p.value() < 0.6 ? "&c" : p.value() < 0.85 ? "&e" : "&a";
            // The row shows correct votes over total votes, for example 18/25, followed by a
            // details button that opens the single-check view.
            final TextComponent line = new TextComponent(TextComponent.fromLegacyText(Text.color(color + "\u25cf &f"
                    + p.check() + " &7" + Tuning.percent(p.value()) + " &8(" + p.right() + "/" + p.votes() + ") ")));
            line.addExtra(button(Lang.t("&8[dettaglio]", "&8[details]"), "/prisma tuning " + p.check(),
                    Lang.t("&7Segnali e consiglio di &f", "&7Signals and advice for &f") + p.check()));
            sendComponent(sender, line);
            // Unlike the detail view, where null advice prints all good, rows with null advice
            // print no advice line here. POCHI_VOTI advice is also hidden in this list.
            if (a != null && a.level() != Tuning.Level.POCHI_VOTI) {
                sendAdvice(sender, a, p.check());
            }
        }
        send(sender, Lang.t("&8Pochi voti = nessun consiglio (stats.minVotes: ", "&8Few votes = no advice (stats.minVotes: ")
                + minVotes() + Lang.t("). Dettaglio dei falsi: ", "). False positive details: ") + "flags/verdicts.log");
    }

    /**
     * Una riga di consiglio; agli admin aggiunge il pulsante [Applica] se il consiglio
     * ha una chiave e un valore.
     */
    private void sendAdvice(final CommandSender sender, final Tuning.Advice a, final String check) {
        // Null advice means there is no threshold to change.
        if (a == null) {
            send(sender, Lang.t("&a  a posto: nessuna soglia da cambiare", "&a  all good: no threshold to change"));
            return;
        }
        // Level to colour: ALZA is red, GUARDA is yellow, AFFIDABILE is green, and any other level
        // is grey.
        final String color = switch (a.level()) {
            case ALZA -> "&c";
            case GUARDA -> "&e";
            case AFFIDABILE -> "&a";
            default -> "&7";
        };
        final TextComponent line = new TextComponent(TextComponent.fromLegacyText(Text.color("  " + color + "\u2192 &7"
                + a.text() + " ")));
        // The Apply button appears only for senders with prisma.admin, and only when the advice
        // names both a key and a target value. Its command is the apply form that tuning parses,
        // with the value written by Tuning.fmt and later read back by Double.parseDouble in
        // applyAdvice.
        if (a.key() != null && a.to() != null && sender.hasPermission("prisma.admin")) {
            final String value = Tuning.fmt(a.to());
            line.addExtra(button(Lang.t("&a[Applica]", "&a[Apply]"),
                    "/prisma tuning apply " + check + " " + a.key() + " " + value,
                    Lang.t("&7Scrive &fchecks.", "&7Writes &fchecks.") + check + "." + a.key() + " = " + value
                            + Lang.t("\n&8Si annulla dal menu (registro modifiche)", "\n&8Undo it from the menu (change log)")));
        }
        sendComponent(sender, line);
    }

    /**
     * Il click su [Applica]: scrive maxBuffer o punishable di un check tramite l'editor
     * del config, salva e applica subito. Richiede prisma.admin.
     */
    private void applyAdvice(final CommandSender sender, final String check, final String key, final String raw) {
        // The apply command can also be typed by hand, so the permission is checked here as well.
        // Without the staff panel there is no editor to write with, and the same message is shown.
        if (!sender.hasPermission("prisma.admin") || plugin.getStaff() == null) {
            send(sender, Lang.t("&cServe prisma.admin.", "&cRequires prisma.admin."));
            return;
        }
        // Only these two keys are accepted, compared case-sensitively.
        if (!key.equals("maxBuffer") && !key.equals("punishable")) {
            send(sender, Lang.t("&cDa qui si cambiano solo maxBuffer e punishable (il resto dal menu).",
                    "&cOnly maxBuffer and punishable can be changed from here (the rest from the menu)."));
            return;
        }
        final ConfigEditor editor = plugin.getStaff().getEditor();
        // The check must exist in the editor, and the key must already be set. current reads the
        // editor config here, because the staff panel is known to exist at this point.
        if (editor.getCheck(check) == null || current(check, key) == null) {
            send(sender, Lang.t("&cIl check ", "&cThe check ") + check + Lang.t(" non ha ", " has no ") + key
                    + Lang.t(" nel config.", " in the config."));
            return;
        }
        final double value;
        try {
            value = Double.parseDouble(raw);
        } catch (final NumberFormatException wrong) {
            send(sender, Lang.t("&cValore non valido: ", "&cInvalid value: ") + raw);
            return;
        }
        // punishable vale solo 0 o 1, maxBuffer tra 0 (escluso) e 1000.
        final boolean valid = key.equals("punishable") ? value == 0.0 || value == 1.0 : value > 0.0 && value <= 1000.0;
        // Examples: punishable accepts 1 and rejects 0.5. maxBuffer rejects 0, accepts 1000 and
        // rejects 1000.5.
        if (!valid) {
            send(sender, Lang.t("&cValore fuori misura: ", "&cValue out of range: ") + raw);
            return;
        }
        // Read before the write, so the chat message and the server log can show the old value.
        final Double before = current(check, key);
        final String path = "checks." + check + "." + key;
        // The change is wrapped between beginEdit and endEdit, tagged with the acting player or
        // with null for console. It is then saved and applied in one step.
        editor.beginEdit(sender instanceof Player player ? player : null);
        editor.setNumber(path, value);
        editor.endEdit();
        editor.saveAndApply();
        send(sender, "&8[&bPrisma&8] &f" + path + "&7: " + Tuning.fmt(before) + " &7-> &f" + Tuning.fmt(value)
                + Lang.t(" &8(applicato subito; si annulla dal menu, registro modifiche)",
                " &8(applied immediately; undo it from the menu, change log)"));
        // The server log prints the raw numbers, while the chat line above formats them with
        // Tuning.fmt.
        plugin.getLogger().info(Lang.t("[taratura] ", "[tuning] ") + sender.getName() + ": " + path + " " + before
                + " -> " + value);
    }

    /**
     * Esenta un giocatore online dai check, come lo descrive {@link ToolText#exempt}.
     */
    private void exempt(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            send(sender, ToolText.exemptUsage());
            return;
        }
        // Exact name match among online players only. An offline player and one without loaded
        // data both get the same not-found message.
        final Player target = org.bukkit.Bukkit.getPlayerExact(args[1]);
        final dev.prisma.ac.data.PlayerData data = target == null ? null
                : plugin.getDataManager().get(target.getUniqueId());
        if (data == null) {
            send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
            return;
        }
        // ToolText.exempt receives the player data, the optional args[2] and args[3] (null when
        // missing), the current time and the staff member's name and UUID, and it returns the chat
        // message.
        send(sender, ToolText.exempt(
                data, target.getName(), args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null,
                dev.prisma.ac.util.Clock.millis(), sender.getName(),
                sender instanceof Player player ? player.getUniqueId() : null));
    }

    /**
     * Il riassunto del controllo ping spoof: keepalive trattenuti, ping dichiarato e vero,
     * se li sta trattenendo adesso e i knockback presi prima del PING.
     */
    public static String describePing(final dev.prisma.ac.data.PlayerData data) {
        // Stats layout as read here: [0] keepalives judged, [1] keepalives held, [2] last declared
        // ping, [3] real ping or a negative value when unknown, and [4], when present, knockbacks
        // taken before the PING.
        final long[] s = data.getPingSpoofCheck().getStats();
        // No judged keepalives means there is nothing to report.
        if (s[0] == 0) {
            return Lang.t("&7nessun keepalive giudicato ancora", "&7no keepalive judged yet");
        }
        // For example, stats {20, 3, 150, 40} print 3/20 held, a declared ping of 150 ms and a
        // real ping of 40 ms. The length check lets a four-element array skip the knockback part.
        return "&f" + s[1] + "&7/&f" + s[0] + Lang.t(" &7trattenuti; ultimo ping dichiarato &f", " &7held; last declared ping &f") + s[2] + " ms"
                + (s[3] >= 0 ? Lang.t("&7, vero &f", "&7, real &f") + s[3] + " ms" : "")
                + (data.getPingSpoofCheck().isHolding() ? Lang.t(" &c(li sta trattenendo)", " &c(holding them)") : "")
                + (s.length > 4 && s[4] > 0 ? "&7; &c" + s[4] + Lang.t(" knockback presi prima del PING", " knockbacks taken before the PING") : "");
    }

    /**
     * Lo stato del gate del giocatore, come lo descrive {@link ToolText#describeGate}.
     */
    public static String describeGate(final dev.prisma.ac.data.PlayerData data, final long now) {
        // Delegates unchanged, with the caller supplying the current time.
        return ToolText.describeGate(data, now);
    }

    // --- /prisma replay <player> | replay list <player> -------------------------------

    private void replay(final CommandSender sender, final String[] args, final StaffTools tools) {
        // Two forms: list plus a name shows the saved files, and any other first argument is taken
        // as a player name to save now.
        if (args.length < 2) {
            send(sender, Lang.t("&cUso: /prisma replay <giocatore>  (salva adesso)  |  /prisma replay list <giocatore>", "&cUsage: /prisma replay <player>  (save now)  |  /prisma replay list <player>"));
            return;
        }
        if (args[1].equalsIgnoreCase("list") || args[1].equalsIgnoreCase("lista")) {
            if (args.length < 3) {
                send(sender, Lang.t("&cUso: /prisma replay list <giocatore>", "&cUsage: /prisma replay list <player>"));
                return;
            }
            final java.util.List<java.io.File> files = tools.getReplays().list(args[2]);
            if (files.isEmpty()) {
                send(sender, Lang.t("&7Nessun replay salvato per &f", "&7No replay saved for &f") + args[2] + "&7.");
                return;
            }
            send(sender, Lang.t("&bReplay di &f", "&bReplays of &f") + args[2] + " &8(plugins/PrismaAC/replay/)");
            // At most 15 files are listed. Sizes are whole kilobytes with a floor of 1, so a
            // 300-byte file shows 1 KB and a 5000-byte file shows 4 KB.
            for (int i = 0; i < Math.min(15, files.size()); i++) {
                final java.io.File file = files.get(i);
                send(sender, "&8- &f" + file.getName() + " &8" + Math.max(1, file.length() / 1024) + " KB");
            }
            return;
        }
        // Salvataggio manuale: null se non c'e' niente da salvare o il replay e' spento.
        final String name = args[1];
        // target may be null for a name that resolve does not know. The typed name is passed along
        // as well.
        final java.util.UUID target = tools.resolve(name);
        final String file = tools.getReplays().save(target, name, Lang.t("salvato a mano", "saved manually"), sender.getName());
        if (file == null) {
            // isEnabled separates the two null cases so the message names the right cause.
            send(sender, tools.getReplays().isEnabled()
                    ? Lang.t("&cNiente da salvare: ", "&cNothing to save: ") + name + Lang.t(" non e' online e non e' uscito negli ultimi minuti.", " is not online and did not leave in the last few minutes.")
                    : Lang.t("&cIl replay e' spento (replay.enabled nel config).", "&cReplay is off (replay.enabled in the config)."));
            return;
        }
        // Only a successful save is recorded in the staff audit, with the file name as its detail.
        dev.prisma.ac.staff.Audit.log(sender, "replay", name, file);
        send(sender, "&8[&bPrisma&8] " + Lang.t("&7Ultimi secondi di &f", "&7Last seconds of &f") + name + Lang.t(" &7salvati: &freplay/", " &7saved: &freplay/") + file);
    }

    // --- /prisma alerts mute|unmute|focus|filter --------------------------------------

    /**
     * I filtri degli alert di chi li riceve: silenziare un giocatore, seguirne solo uno,
     * vedere i filtri attivi. Solo in gioco.
     *
     * @return false se l'azione non e' gestita qui.
     */
    public boolean alerts(final CommandSender sender, final String[] args) {
        // Returns false without a message when there is no action or no staff panel, and leaves
        // the caller to handle it.
        if (args.length < 2 || plugin.getStaff() == null) {
            return false;
        }
        // Console senders get a message and true, so the caller does not treat the action as
        // unhandled.
        if (!(sender instanceof final Player viewer)) {
            send(sender, Lang.t("&cSolo in gioco.", "&cIn-game only."));
            return true;
        }
        final AlertFilters filters = plugin.getStaff().getAlerts().getFilters();
        // The action is lowercased. Unknown actions return false from the default branch.
        switch (args[1].toLowerCase(java.util.Locale.ROOT)) {
            case "mute", "silenzia" -> {
                if (args.length < 3) {
                    send(sender, Lang.t("&cUso: /prisma alerts mute <giocatore> [minuti]", "&cUsage: /prisma alerts mute <player> [minutes]"));
                    return true;
                }
                final Player target = org.bukkit.Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                // Default is 10 minutes. A given value is clamped to the range 0.5 to 1440, so 0.1
                // becomes 0.5 and 5000 becomes 1440.
                double minutes = 10;
                if (args.length > 3) {
                    try {
                        minutes = Math.max(0.5, Math.min(1440, Double.parseDouble(args[3])));
                    } catch (final NumberFormatException bad) {
                        send(sender, Lang.t("&cMinuti non validi: ", "&cInvalid minutes: ") + args[3]);
                        return true;
                    }
                }
                // The mute is stored per viewer with an absolute expiry. For example, 30 minutes
                // gives now plus 1,800,000 ms.
                filters.mute(viewer.getUniqueId(), target.getUniqueId(),
                        System.currentTimeMillis() + (long) (minutes * 60000));
                final TextComponent line = new TextComponent(TextComponent.fromLegacyText(Text.color(
                        "&8[&bPrisma&8] " + Lang.t("&7Alert di &f", "&7Alerts of &f") + target.getName() + Lang.t(" &7silenziati per te per &f", " &7muted for you for &f") + Text.number(minutes) + " min&7. ")));
                // The Undo button runs the unmute action below with the same target name.
                line.addExtra(button(Lang.t("&a[Annulla]", "&a[Undo]"), "/prisma alerts unmute " + target.getName(),
                        Lang.t("&7Rivedi subito i suoi alert", "&7See their alerts again right away")));
                sendComponent(sender, line);
                return true;
            }
            case "unmute" -> {
                final Player target = args.length > 2 ? org.bukkit.Bukkit.getPlayerExact(args[2]) : null;
                if (target == null) {
                    send(sender, Lang.t("&cUso: /prisma alerts unmute <giocatore>", "&cUsage: /prisma alerts unmute <player>"));
                    return true;
                }
                // unmute reports whether a mute existed, and that result picks one of the two
                // messages.
                send(sender, filters.unmute(viewer.getUniqueId(), target.getUniqueId())
                        ? "&8[&bPrisma&8] " + Lang.t("&7Alert di &f", "&7Alerts of &f") + target.getName() + Lang.t(" &7di nuovo visibili.", " &7visible again.")
                        : Lang.t("&7Non era silenziato.", "&7They were not muted."));
                return true;
            }
            case "focus", "segui" -> {
                // No name, or the word off, clears the focus by passing null.
                if (args.length < 3 || args[2].equalsIgnoreCase("off")) {
                    filters.focus(viewer.getUniqueId(), null);
                    send(sender, "&8[&bPrisma&8] " + Lang.t("&7Ricevi di nuovo gli alert di &ftutti&7.", "&7You receive alerts from &feveryone&7 again."));
                    return true;
                }
                final Player target = org.bukkit.Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    send(sender, Lang.t("&cGiocatore non trovato.", "&cPlayer not found."));
                    return true;
                }
                filters.focus(viewer.getUniqueId(), target.getUniqueId());
                // Chi segue un giocatore riceve gli alert: li accende se erano spenti.
                if (!plugin.getAlertViewers().contains(viewer.getUniqueId())) {
                    plugin.getAlertViewers().add(viewer.getUniqueId());
                }
                final TextComponent line = new TextComponent(TextComponent.fromLegacyText(Text.color(
                        "&8[&bPrisma&8] " + Lang.t("&7Segui solo &f", "&7Following only &f") + target.getName() + Lang.t("&7: gli alert degli altri non arrivano. ", "&7: alerts from other players are hidden. "))));
                line.addExtra(button(Lang.t("&a[Tutti]", "&a[Everyone]"), "/prisma alerts focus off",
                        Lang.t("&7Torna agli alert di tutti", "&7Back to everyone's alerts")));
                sendComponent(sender, line);
                return true;
            }
            case "filtri", "filters" -> {
                // focusOf is null when the viewer follows everyone.
                final java.util.UUID followed = filters.focusOf(viewer.getUniqueId());
                send(sender, Lang.t("&7Segui: &f", "&7Following: &f") + (followed == null ? Lang.t("tutti", "all") : nameOf(followed)));
                // mutesOf is given the current time, and its values are printed as remaining
                // durations.
                final java.util.Map<java.util.UUID, Long> mutes = filters.mutesOf(viewer.getUniqueId(),
                        System.currentTimeMillis());
                // An empty map prints none on the header line. Otherwise the header ends blank,
                // and each mute follows on its own line.
                send(sender, Lang.t("&7Silenziati: &f", "&7Muted: &f") + (mutes.isEmpty() ? Lang.t("nessuno", "none") : ""));
                mutes.forEach((uuid, left) -> send(sender,
                        "&8- &f" + nameOf(uuid) + " &8(" + dev.prisma.ac.staff.Text.formatDuration(left) + ")"));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Il Tab-complete dei sottocomandi di questa classe ({@code args[0]} e' il sottocomando).
     *
     * @return I completamenti, filtrati sull'inizio dell'ultimo argomento.
     */
    public List<String> tab(final String[] args) {
        // args[0] is the subcommand. Suggestions depend on it and on how many args are typed, and
        // only the last arg is used as the filter.
        final List<String> out = new ArrayList<>();
        final String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        // Each branch compares against the canonical names only, so aliases such as storico or
        // taratura get no suggestions.
        if (args.length == 2 && sub.equals("alerts")) {
            // The fourth option follows the language that Lang.t picks. The alerts switch accepts
            // both filtri and filters.
            out.addAll(Arrays.asList("mute", "unmute", "focus", Lang.t("filtri", "filters")));
        } else if (args.length == 2 && sub.equals("stats")) {
            out.addAll(Arrays.asList("1h", "6h", "24h"));
        } else if (args.length == 2 && sub.equals("replay")) {
            out.add("list");
            out.addAll(online());
        } else if (args.length == 2 && (sub.equals("logs") || sub.equals("fp")
                || sub.equals("confirm") || sub.equals("exempt"))) {
            out.addAll(online());
        } else if (args.length == 2 && sub.equals("audit")) {
            out.addAll(online());
            out.addAll(StaffAudit.ACTIONS);
        } else if (args.length == 2 && sub.equals("tuning")) {
            out.addAll(dev.prisma.ac.api.PrismaAPI.getCheckNames());
        } else if (args.length == 3 && (sub.equals("alerts") || sub.equals("replay"))) {
            out.addAll(online());
            if (sub.equals("alerts")) {
                out.add("off");
            }
        } else if (args.length == 3 && (sub.equals("logs") || sub.equals("fp")
                || sub.equals("confirm") || sub.equals("exempt"))) {
            // Per exempt anche *, off e le famiglie di check, prima dei singoli check.
            if (sub.equals("exempt")) {
                out.addAll(Arrays.asList("*", "off", "movement", "combat", "aim"));
            }
            out.addAll(dev.prisma.ac.api.PrismaAPI.getCheckNames());
        } else if (args.length == 4 && sub.equals("exempt")) {
            // Numeric suggestions only. Any other number typed is still parsed by the handler.
            out.addAll(Arrays.asList("1", "3", "5", "10"));
        } else if (args.length == 4 && sub.equals("alerts")) {
            out.addAll(Arrays.asList("5", "10", "30"));
        }
        // The filter is case-insensitive, and an empty last argument keeps every suggestion. For
        // example, the prefix mu keeps mute but drops unmute.
        final String prefix = args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        out.removeIf(s -> !s.toLowerCase(java.util.Locale.ROOT).startsWith(prefix));
        return out;
    }

    /**
     * I nomi dei giocatori online.
     */
    private static java.util.List<String> online() {
        // Names in the order that getOnlinePlayers yields them, in a new list the caller may add
        // to.
        final java.util.List<String> names = new ArrayList<>();
        for (final Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Il nome di un UUID: dai giocatori online, altrimenti dallo storico degli alert,
     * altrimenti l'UUID stesso.
     */
    private String nameOf(final java.util.UUID uuid) {
        // Online players come first, then the name stored in the flag log, then the UUID string.
        // The flag log step is skipped when the tools are off.
        final Player online = org.bukkit.Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        final String name = plugin.getTools() == null ? null : plugin.getTools().getFlagLog().nameOf(uuid);
        return name == null ? uuid.toString() : name;
    }

    /**
     * Manda un messaggio con i codici colore tradotti.
     */
    private static void send(final CommandSender sender, final String message) {
        // The & colour codes in the strings above are translated here by Text.color.
        sender.sendMessage(Text.color(message));
    }

    /**
     * Ai giocatori la riga cliccabile, agli altri il suo testo semplice.
     */
    private static void sendComponent(final CommandSender sender, final TextComponent component) {
        // Non-player senders lose the click and hover actions and get only the text from
        // toLegacyText.
        if (sender instanceof Player) {
            ((Player) sender).spigot().sendMessage(component);
        } else {
            sender.sendMessage(component.toLegacyText());
        }
    }

    /**
     * Un pulsante che esegue il comando al click, con il suo hover.
     */
    private static TextComponent button(final String label, final String command, final String hoverText) {
        final TextComponent button = new TextComponent(TextComponent.fromLegacyText(Text.color(label)));
        // RUN_COMMAND makes the clicking player's client send the command, so the handlers'
        // permission checks still apply to button clicks.
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        button.setHoverEvent(hover(hoverText));
        return button;
    }

    /**
     * Un hover che mostra il testo colorato.
     */
    private static HoverEvent hover(final String legacy) {
        // Builds the hover with the Content-based constructor, whose single Text content holds the
        // colour-translated components.
        return new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new net.md_5.bungee.api.chat.hover.content.Content[]{
                        new net.md_5.bungee.api.chat.hover.content.Text(
                                TextComponent.fromLegacyText(Text.color(legacy)))});
    }
}
