/*
 * Shows, for each check, how many distinct players it flagged within a time window, read from the
 * stats store in StaffTools, 45 checks per page. Each row is colored by ToolsCommand.health
 * against the configured warn percent. Its verdict line is chosen from the flag share, the staff
 * precision votes and the false positives in the window. The window and page live in fields: the
 * clock button and the pager change them and call redraw, and build re-reads the stats and clamps
 * the page on every draw. Clicking a check opens its CheckMenu with this menu as parent.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.command.ToolsCommand;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.log.FlagStats;
import dev.prisma.ac.log.Tuning;
import dev.prisma.ac.staff.StaffTools;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Statistiche dei check: quanti giocatori segnala ciascuno nella finestra scelta. */
public final class StatsMenu extends Menu {
    /**
     * Selectable windows in milliseconds (1, 6 and 24 hours), cycled in this order by the clock
     * button.
     */
    private static final long[] WINDOWS = {60 * 60_000L, 6 * 3_600_000L, 24 * 3_600_000L};

    private final Menu parent;
    /**
     * Current window in ms. Hour figures are window / 3_600_000 with integer division, so 6 *
     * 3_600_000 shows as 6.
     */
    private long window;
    /**
     * Zero-based page; it starts at 0 and build clamps it into range.
     */
    private int page;

    public StatsMenu(PrismaPlugin plugin, Player viewer, Menu parent, long window) {
        super(plugin, viewer);
        this.parent = parent;
        this.window = window;
    }

    @Override
    protected String title() {
        return Lang.t("&8Statistiche dei check &7(", "&8Check statistics &7(") + (window / 3_600_000L) + " h)";
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        StaffTools tools = plugin.getTools();
        long now = System.currentTimeMillis();
        List<FlagStats.Row> rows = tools.getStats().rows(window, now);
        // Length of the window that actually holds data, which can be shorter than the window
        // itself.
        long covered = tools.getStats().coveredMs(window, now);
        // Rates are per hour of covered data, floored at one minute so zero coverage never divides
        // by zero. With 30 minutes covered, hours is 0.5 and 10 flags show as 20 per hour.
        double hours = Math.max(1.0 / 60, covered / 3_600_000.0);
        double warn = tools.getWarnPercent();
        // Ceiling division with at least one page: 0 rows give 1 page, 45 give 1 and 46 give 2.
        int pages = Math.max(1, (rows.size() + 44) / 45);
        // Clamps a page kept from an earlier draw, since the row count can shrink between redraws.
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < 45; i++) {
            // Page 1 shows rows 45 to 89 in slots 0 to 44.
            int index = page * 45 + i;
            if (index >= rows.size()) {
                break;
            }
            FlagStats.Row r = rows.get(index);
            String dot = ToolsCommand.health(r, warn);
            // The icon follows the color code that starts the health marker: &c gives red, &e
            // gives yellow and anything else gives lime.
            String material = dot.startsWith("&c") ? "RED_DYE" : dot.startsWith("&e") ? "YELLOW_DYE" : "LIME_DYE";
            List<String> lore = new ArrayList<>();
            lore.add(Lang.t("&7Categoria: &f", "&7Category: &f") + r.category());
            lore.add(Lang.t("&7Flag: &f", "&7Flags: &f") + r.flags()
                    + " &8(" + Text.number(r.flags() / hours)
                    + Lang.t(" all'ora)", " per hour)"));
            lore.add(Lang.t("&7Giocatori segnalati: &f", "&7Players flagged: &f") + r.players()
                    + Lang.t("&7 su &f", "&7 of &f") + r.online() + " &7online");
            // The marker's first two characters are its color code, reused here to color the
            // percentage.
            lore.add("&7= " + dot.substring(0, 2) + Math.round(r.percent())
                    + Lang.t("% &7del server", "% &7of the server"));
            // Precision is shown only once staff have cast at least one correct or false verdict.
            if (r.fpTotal() + r.tpTotal() > 0) {
                lore.add(Lang.t("&7Precisione: &f", "&7Precision: &f")
                        + Tuning.percent(r.precision())
                        + " &8(" + r.tpTotal() + Lang.t(" giusti, ", " correct, ")
                        + r.fpTotal() + Lang.t(" falsi; oggi ", " false; today ")
                        + r.tpWindow() + "/" + r.fpWindow() + ")");
            }
            lore.add("");
            // Verdicts are checked in a fixed order. A share at or above warn wins over precision
            // under 0.85, which needs at least one vote. That wins over false positives in the
            // window, and only when none of these applies is the check called normal.
            if (r.percent() >= warn) {
                lore.add(Lang.t("&cSegnala troppa gente per essere solo cheater:",
                        "&cFlags too many people for them all to be cheaters:"));
                lore.add(Lang.t("&cprobabilmente e' tarato male o un plugin fa",
                        "&cit is probably badly tuned or a plugin does"));
                lore.add(Lang.t("&cqualcosa che il check non conosce.",
                        "&csomething the check does not know about."));
            } else if (r.fpTotal() + r.tpTotal() > 0 && r.precision() < 0.85) {
                lore.add(Lang.t("&eLo staff ha votato troppi falsi positivi:",
                        "&eThe staff voted too many false positives:"));
                lore.add(Lang.t("&econsigli su /prisma taratura ",
                        "&eadvice in /prisma tuning ") + r.check());
            } else if (r.fpWindow() > 0) {
                lore.add(Lang.t("&eLo staff ha segnato falsi positivi: controlla",
                        "&eThe staff marked false positives: check"));
                lore.add(Lang.t("&ei dettagli con /prisma logs <giocatore> ",
                        "&ethe details with /prisma logs <player> ") + r.check());
            } else {
                lore.add(Lang.t("&aNella norma.", "&aWithin normal range."));
            }
            lore.add("");
            lore.add(Lang.t("&eClick: impostazioni del check",
                    "&eClick: check settings"));
            String name = r.check();
            set(i, Items.of(material, dot + " &f" + name, lore), click
                    -> new CheckMenu(plugin, viewer, this, name).open());
        }
        // With no rows the loop placed nothing, so the middle slot explains the empty window.
        if (rows.isEmpty()) {
            set(22, Items.of("LIME_DYE", Lang.t("&aNessun flag", "&aNo flags"),
                    Lang.t("&7Nessun check ha segnalato qualcuno", "&7No check has flagged anyone"),
                    Lang.t("&7nelle ultime ", "&7in the last ")
                            + (window / 3_600_000L) + Lang.t(" ore.", " hours.")));
        }

        // Bottom row: back at 45, the window clock at 47, the legend book at 49 and the pager at
        // 52. The legend's thresholds come from warn, so with warn 20 it reads green below 10%,
        // yellow up to 20% and red from 20%.
        back(45, parent);
        int next = 0;
        // Finds the current window's index and picks the next one, wrapping from 24 h back to 1 h.
        // A window not in WINDOWS leaves next at 0, so the click goes to 1 h.
        for (int k = 0; k < WINDOWS.length; k++) {
            if (WINDOWS[k] == window) {
                next = (k + 1) % WINDOWS.length;
            }
        }
        long nextWindow = WINDOWS[next];
        set(47, Items.of("CLOCK", Lang.t("&bFinestra: &f", "&bWindow: &f")
                        + (window / 3_600_000L) + Lang.t(" ore", " hours"),
                (covered < 60_000L ? Lang.t("&7Dati da meno di un minuto", "&7Less than a minute of data")
                        : Lang.t("&7Dati degli ultimi &f", "&7Data from the last &f")
                        + Text.formatDuration(covered))
                        + (covered < window ? Lang.t(" &8(dall'avvio)", " &8(since startup)") : ""),
                "", "&eClick: " + (nextWindow / 3_600_000L) + Lang.t(" ore", " hours")),
                click -> {
                    window = nextWindow;
                    // A new window changes the row list, so paging restarts at the first page.
                    page = 0;
                    redraw();
                });
        set(49, Items.of("BOOK", Lang.t("&bCome leggerla", "&bHow to read it"),
                Lang.t("&7Conta QUANTI GIOCATORI diversi un check", "&7Counts HOW MANY different PLAYERS a check"),
                Lang.t("&7segnala su quanti erano online.",
                        "&7flags out of those who were online."),
                Lang.t("&a\u25cf &7sotto il ", "&a\u25cf &7below ") + Math.round(warn / 2)
                        + Lang.t("%   &e\u25cf &7fino al ", "%   &e\u25cf &7up to ")
                        + Math.round(warn) + Lang.t("% o falsi positivi", "% or false positives"),
                Lang.t("&c\u25cf &7dal ", "&c\u25cf &7from ") + Math.round(warn)
                        + Lang.t("% in su: quasi certamente", "% up: almost certainly"),
                Lang.t("&7non sono tutti cheater.",
                        "&7not all of them are cheaters."), "",
                Lang.t("&7Sugli alert, &a[V] &7giusto e &c[F] &7falso positivo:",
                        "&7On alerts, &a[V] &7correct and &c[F] &7false positive:"),
                Lang.t("&7la precisione finisce qui, i consigli sulle",
                        "&7the precision ends up here, the advice on"),
                Lang.t("&7soglie in /prisma taratura (flags/verdicts.log).",
                        "&7thresholds in /prisma tuning (flags/verdicts.log)."),
                Lang.t("&8Soglia: stats.warnPercent nel config.",
                        "&8Threshold: stats.warnPercent in the config.")));

        // The pager stores the chosen page and redraws, and build clamps it into range.
        pager(52, page, pages, p -> {
            page = p;
            redraw();
        });
        fillRow(5);
    }
}
