/*
 * Builds a six-row chest menu that lists the configured checks, filtered by a comma-separated set
 * of categories and paged 45 at a time. build() collects the matching checks from the staff
 * ConfigEditor, clamps the page, fills slots 0–44 with icons from checkItem, and puts the back
 * button, filter buttons and pager in the bottom row. A right click flips the check's enabled key,
 * saves and applies it, then redraws. Any other click opens CheckMenu with this menu as its
 * parent. Filter buttons open a new CheckListMenu at page 0, because filter is final.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Levels;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Elenco delle check: clic per configurare, destro per accendere/spegnere,
 * in basso i filtri per reparto. */
public final class CheckListMenu extends Menu {

    /** nome, materiale, gruppi di categorie (separati da virgola; vuoto = tutte), nome inglese. */
    private static final String[][] FILTERS = {
            {"Tutti", "BOOKSHELF", "", "All"},
            {"Mira", "SPYGLASS", "Aim", "Aim"},
            {"Movimento", "FEATHER", "Movement", "Movement"},
            {"Combattimento", "IRON_SWORD", "Combat", "Combat"},
            {"Mondo", "GRASS_BLOCK", "World,Scaffold", "World"},
            {"Pacchetti", "REPEATER", "BadPackets,Packet,Inventory", "Packets"},
    };

    /**
     * Target of the back button. It is also handed to each filter-switched menu, so changing
     * filters keeps the same exit.
     */
    private final Menu parent;
    private final String filter; // "" = tutte, altrimenti categorie separate da virgola
    /**
     * Can arrive out of range. build() clamps it before use, and the pager callback overwrites it
     * in place.
     */
    private int page;

    public CheckListMenu(PrismaPlugin plugin, Player viewer, Menu parent, String filter, int page) {
        super(plugin, viewer);
        this.parent = parent;
        this.filter = filter == null ? "" : filter;
        this.page = page;
    }

    @Override protected String title() {
        return Lang.t("&8Check", "&8Checks") + (filter.isEmpty() ? "" : " &7- " + label(filter));
    }
    @Override protected int rows() { return 6; }

    @Override protected void build() {
        ConfigEditor ed = plugin.getStaff().getEditor();
        List<ConfigEditor.CheckInfo> all = new ArrayList<>();
        for (ConfigEditor.CheckInfo ci : ed.getChecks()) {
            // A category must equal one whole element of the split filter. For example,
            // "World,Scaffold" keeps checks in "World" or "Scaffold" and nothing else. An empty
            // filter keeps every check.
            if (!filter.isEmpty() && !Set.of(filter.split(",")).contains(ci.category())) continue;
            all.add(ci);
        }
        // Ceiling division with a floor of one page: 46 checks give (46+44)/45 = 2 pages, and 0
        // checks give 1 page.
        int perPage = 45, pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // Keeps page within [0, pages-1], so a stale page number never indexes past the filtered
        // list.
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < perPage; i++) {
            // Maps a slot to a list position: on page 1, slot 0 shows check 45.
            int idx = page * perPage + i;
            if (idx >= all.size()) break;
            ConfigEditor.CheckInfo ci = all.get(idx);
            set(i, checkItem(plugin, ci), c -> {
                if (c == ClickType.RIGHT) {
                    // Reads the current setting at click time instead of the state captured when
                    // the icon was built, so repeated right clicks keep toggling.
                    boolean enabled = plugin.getSettings().isCheckEnabled(ci.name());
                    ed.set("checks." + ci.name() + ".enabled", !enabled);
                    // Saving and applying before redraw() lets the rebuilt icon show the new
                    // state.
                    ed.saveAndApply();
                    redraw();
                } else {
                    new CheckMenu(plugin, viewer, this, ci.name()).open();
                }
            });
        }
        back(45, parent);
        for (int i = 0; i < FILTERS.length; i++) {
            String[] f = FILTERS[i];
            // Exact string match against the current filter; the empty filter lights up the first
            // entry.
            boolean active = f[2].equals(filter);
            set(46 + i, Items.glow(
                            Items.of(f[1], (active ? "&a" : "&7") + Lang.t(f[0], f[3]), active ? Lang.t("&aFiltro attivo", "&aFilter active") : Lang.t("&eClick: mostra solo questi", "&eClick: show only these")),
                            active),
                    c -> new CheckListMenu(plugin, viewer, parent, f[2], 0).open());
        }
        // Bottom-row layout: slot 45 is back, 46–51 are the six filters, and 52 is the pager. One
        // more filter entry would reach slot 52.
        pager(52, page, pages, p -> { page = p; redraw(); });
        fillRow(5);
    }

    /** Icona-oggetto che rappresenta una check in lista. */
    static ItemStack checkItem(PrismaPlugin plugin, ConfigEditor.CheckInfo ci) {
        ConfigEditor ed = plugin.getStaff().getEditor();
        String base = "checks." + ci.name();
        boolean enabled = plugin.getSettings().isCheckEnabled(ci.name());
        // A missing sensitivity key becomes 0, which the lore shows as following the global level.
        // A set value is truncated to int, with 3 as the fallback.
        int sens = ed.cfg().isSet(base + ".sensitivity") ? (int) ed.getDouble(base + ".sensitivity", 3) : 0;
        int punish = Levels.punishMode(ed.getDouble(base + ".punishable", 0), ed.getDouble(base + ".autoPunish", 1));
        // Alerts are stored as a number and count as on from 0.5 upward.
        boolean alerts = ed.getDouble(base + ".alerts", 1) >= 0.5;

        List<String> lore = new ArrayList<>();
        lore.add(Lang.t("&7Categoria: &f", "&7Category: &f") + label(ci.category()));
        lore.add(Lang.t("&7Stato: ", "&7State: ") + (enabled ? Lang.t("&aacceso", "&aenabled") : Lang.t("&cspento", "&cdisabled")));
        lore.add(Lang.t("&7Sensibilita': ", "&7Sensitivity: ") + (sens == 0 ? Lang.t("&8come la globale", "&8same as global") : Levels.name(sens)));
        lore.add(Lang.t("&7Punizione: ", "&7Punishment: ") + Levels.punishName(punish));
        lore.add(Lang.t("&7Alert allo staff: ", "&7Staff alerts: ") + (alerts ? Lang.t("&asi", "&ayes") : "&cno"));
        int flags = flagsOnline(plugin, ci.name());
        // The flags line appears only when the online total is positive.
        if (flags > 0) lore.add(Lang.t("&7Segnalazioni (giocatori online): &c", "&7Flags (online players): &c") + flags);
        List<String> what = Lang.checkWhat(ci.name());
        if (!what.isEmpty()) {
            lore.add("");
            List<String> w = Text.wrap(what.get(0), 40, "&8");
            // Keeps at most three wrapped lines of the first description entry, wrapped at width
            // 40. If more lines exist, "..." is appended to the last one kept.
            lore.addAll(w.subList(0, Math.min(3, w.size())));
            if (w.size() > 3) lore.set(lore.size() - 1, lore.get(lore.size() - 1) + "...");
        }
        lore.add("");
        lore.add(Lang.t("&eSinistro: apri   &eDestro: ", "&eLeft: open   &eRight: ") + (enabled ? Lang.t("spegni", "turn off") : Lang.t("accendi", "turn on")));
        // The name colour and the glow both signal whether the check is enabled.
        return Items.glow(Items.of(icon(ci.category()), (enabled ? "&b" : "&8") + ci.name(), lore), enabled);
    }

    /** Segnalazioni (violazioni raccolte) di una check sommate fra i giocatori online. */
    static int flagsOnline(PrismaPlugin plugin, String checkName) {
        int total = 0;
        // Covers every PlayerData the data manager returns and every check instance whose name
        // matches.
        for (PlayerData pd : plugin.getDataManager().all()) {
            for (Check chk : pd.getChecks()) {
                // Each violation count is truncated to int before it is added, so fractional parts
                // are dropped per check.
                if (chk.getName().equals(checkName)) total += (int) chk.getViolations();
            }
        }
        return total;
    }

    /**
     * Returns a material name as a string; categories not listed fall back to PAPER.
     */
    static String icon(String category) {
        return switch (category) {
            case "Aim" -> "SPYGLASS";
            case "Movement" -> "FEATHER";
            case "Combat" -> "IRON_SWORD";
            case "World" -> "GRASS_BLOCK";
            case "Scaffold" -> "SCAFFOLDING";
            case "BadPackets" -> "REPEATER";
            case "Packet" -> "COMPARATOR";
            case "Inventory" -> "CHEST";
            default -> "PAPER";
        };
    }

    /**
     * Takes both single categories and the combined filter strings, which lets title() label the
     * active filter. Unlisted values come back unchanged, and the Italian branch has no "Client"
     * case.
     */
    static String label(String category) {
        if (Lang.english()) {
            return switch (category) {
                case "Aim" -> "Aim";
                case "Movement" -> "Movement";
                case "Combat" -> "Combat";
                case "World", "World,Scaffold" -> "World";
                case "Scaffold" -> "World (scaffold)";
                case "BadPackets", "Packet", "BadPackets,Packet,Inventory" -> "Packets";
                case "Inventory" -> "Inventory";
                case "Client" -> "Client";
                default -> category;
            };
        }
        return switch (category) {
            case "Aim" -> "Mira";
            case "Movement" -> "Movimento";
            case "Combat" -> "Combattimento";
            case "World", "World,Scaffold" -> "Mondo";
            case "Scaffold" -> "Mondo (scaffold)";
            case "BadPackets", "Packet", "BadPackets,Packet,Inventory" -> "Pacchetti";
            case "Inventory" -> "Inventario";
            default -> category;
        };
    }
}
