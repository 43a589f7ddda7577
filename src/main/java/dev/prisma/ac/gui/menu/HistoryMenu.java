/*
 * Shows a player's punishment history as a paged grid, newest first. Each page holds 45 entries in
 * the top five rows, with back and page controls on the bottom row. The page field survives
 * redraws: the pager callback sets it and redraws, and build clamps it to the pages that exist.
 * icon and label turn an entry type into a material and a coloured name. WARNING and AVVISO map
 * alike, and unknown types fall back to BOOK and the raw type text.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.StaffPunishments;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

/** Storico punizioni di un giocatore. */
public final class HistoryMenu extends Menu {

    private final Menu parent;
    private final String target;
    /**
     * Zero-based page index, starting at 0.
     */
    private int page;

    public HistoryMenu(PrismaPlugin plugin, Player viewer, Menu parent, String target) {
        super(plugin, viewer);
        this.parent = parent;
        this.target = target;
    }

    @Override
    protected String title() {
        return Lang.t("&8Storico &7", "&8History &7") + target;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // Copied into a new list so reversing it leaves the list returned by history() untouched.
        List<StaffPunishments.Entry> entries = new ArrayList<>(
                plugin.getStaff().getPunishments().history(target));
        Collections.reverse(entries); // il più recente in alto

        // Ceiling division by 45 with a minimum of one page: 0 entries gives 1, 45 gives 1 and 46
        // gives 2.
        int pages = Math.max(1, (entries.size() + 44) / 45);
        // Pulls a stale page into the range 0 to pages-1, for example after the history shrank
        // between redraws.
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < 45; i++) {
            // Slot i shows entry page*45+i, so page 1 starts at entry 45.
            int index = page * 45 + i;
            if (index >= entries.size()) {
                break;
            }
            StaffPunishments.Entry entry = entries.get(index);
            set(i, Items.of(icon(entry.type()),
                    "&f" + label(entry.type()) + " &7- " + entry.reason(),
                    Lang.t("&7Quando: &f", "&7When: &f") + Text.formatDate(entry.when()),
                    "&7Staff: &f" + entry.staff(),
                    Lang.t("&7Durata: &f", "&7Duration: &f") + entry.duration(),
                    Lang.t("&8motivo: ", "&8reason: ") + entry.reasonId()));
        }

        // With no entries the loop places nothing, and slot 22 in the middle of the grid shows a
        // placeholder.
        if (entries.isEmpty()) {
            set(22, Items.of("LIME_DYE", Lang.t("&aNessuna punizione", "&aNo punishments"),
                    "&7" + target + Lang.t(" non e' mai stato punito.", " has never been punished.")));
        }

        back(45, parent);
        pager(52, page, pages, p -> {
            page = p;
            redraw();
        });
        fillRow(5);
    }

    static String icon(String type) {
        switch (type) {
            case "BAN":
                return "IRON_AXE";
            case "KICK":
                return "LEATHER_BOOTS";
            case "WARNING":
                return "PAPER";
            case "AVVISO":
                return "PAPER";
            case "UNBAN":
                return "MILK_BUCKET";
            default:
                return "BOOK";
        }
    }

    static String label(String type) {
        switch (type) {
            case "BAN":
                return "&cBan";
            case "KICK":
                return Lang.t("&6Espulsione", "&6Kick");
            case "WARNING":
                return Lang.t("&eAvviso", "&eWarning");
            case "AVVISO":
                return Lang.t("&eAvviso", "&eWarning");
            case "UNBAN":
                return Lang.t("&aSban", "&aUnban");
            default:
                return type;
        }
    }
}
