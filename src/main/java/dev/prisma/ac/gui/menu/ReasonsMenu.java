/*
 * Lists the punishment reasons from the staff punishments store as up to 45 clickable icons. Each
 * icon opens a ReasonEditMenu for that reason's id, with this menu as its parent. The bottom row
 * holds a back button, a button that asks in chat for a name, creates the reason and opens its
 * editor straight away, and a help book. The static describe helper builds the lore lines for each
 * reason icon, and it is package-visible so other menus in this package can call it.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Catalogo dei motivi di punizione + creazione di uno nuovo. */
public final class ReasonsMenu extends Menu {
    /**
     * Menu that the back button at slot 45 returns to.
     */
    private final Menu parent;

    public ReasonsMenu(PrismaPlugin plugin, Player viewer, Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override
    protected String title() {
        return Lang.t("&8Motivi di punizione", "&8Punishment reasons");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // Reasons fill slots 0 to 44 in the order the store returns them; slot 45 onward is the
        // bottom control row.
        int slot = 0;
        for (PunishReason reason : plugin.getStaff().getPunishments().getReasons()) {
            // Once 45 buttons are placed, any further reasons get no icon in this menu.
            if (slot > 44) {
                break;
            }
            set(slot++, Items.of(reason.getIcon(), "&f" + reason.getName(),
                    describe(reason, Lang.t("&eClick: modifica", "&eClick: edit"))),
                    click -> new ReasonEditMenu(plugin, viewer, this, reason.getId()).open());
        }
        // Bottom row: back at 45, the new-reason button at 49 and the help book at 51.
        back(45, parent);
        set(49, Items.of("LIME_DYE", Lang.t("&aNuovo motivo", "&aNew reason"),
                Lang.t("&7Crea un motivo (parte come ban", "&7Create a reason (it starts as a ban of"),
                Lang.t("&77 giorni, poi 30, poi per sempre)", "&77 days, then 30, then forever)"),
                Lang.t("&7e lo modifichi subito dopo.",
                        "&7and you edit it right after."),
                "", Lang.t("&eClick: scegli il nome", "&eClick: choose the name")),
                click -> chat().ask(viewer,
                        Lang.t("Nome del nuovo motivo (es. Kill aura, X-ray, Insulti)",
                                "Name of the new reason (e.g. Kill aura, X-ray, Insults)"),
                        text -> {
                            // The typed answer is passed as the name exactly as typed, and the
                            // returned reason supplies the id used by both the confirmation
                            // message and the editor.
                            PunishReason created = plugin.getStaff().getPunishments().createReason(text);
                            viewer.sendMessage(Text.color("&8[&bPrisma&8] "
                                    + Lang.t("&aCreato il motivo &f", "&aCreated the reason &f")
                                    + created.getName() + " &8(" + created.getId() + ")"));
                            // Passing this as parent makes leaving the editor come back to this
                            // catalogue.
                            new ReasonEditMenu(plugin, viewer, this, created.getId()).open();
                        }, this::open));
        set(51, Items.of("BOOK", Lang.t("&bCome funzionano", "&bHow they work"),
                Lang.t("&7Lo staff scrive &f/punish <giocatore>&7, sceglie",
                        "&7Staff types &f/punish <player>&7, picks"),
                Lang.t("&7un motivo e conferma. La durata dipende da",
                        "&7a reason and confirms. The duration depends on"),
                Lang.t("&7quante volte il giocatore e' gia' stato",
                        "&7how many times the player has already been"),
                Lang.t("&7punito per QUEL motivo (vedi storico).",
                        "&7punished for THAT reason (see history)."),
                "", Lang.t("&7Esempio &f7d, 30d, perm&7:",
                        "&7Example &f7d, 30d, perm&7:"),
                Lang.t("&8 1a volta 7 giorni, 2a 30, poi per sempre.",
                        "&8 1st time 7 days, 2nd 30, then forever."),
                "", Lang.t("&7Anche la scala automatica puo' usarli.",
                        "&7The automatic ladder can use them too.")));
        fillRow(5);
    }

    /** Riassunto in pochi righi, per la lore dei bottoni. */
    static List<String> describe(PunishReason reason, String action) {
        // Lore starts with the colored type label, and only BAN reasons list durations. Every
        // reason then shows its text and its id, and a non-null action adds a blank line and the
        // action hint.
        List<String> lore = new ArrayList<>();
        lore.add(reason.getType().color + reason.getType().label());
        if (reason.getType() == PunishReason.Type.BAN) {
            List<Long> durations = reason.getDurations();
            // An empty durations list is shown as permanent.
            if (durations.isEmpty()) {
                lore.add(Lang.t("&7Durata: &fpermanente", "&7Duration: &fpermanent"));
            } else {
                for (int i = 0; i < durations.size(); i++) {
                    boolean last = i == durations.size() - 1;
                    // Labels each step of the escalation by offense count. With one entry it reads
                    // "Always: ...". With three entries the lines read "1x: ...", "2x: ..." and
                    // "From 3x on: ...", so the last label covers every later offense.
                    String when = durations.size() == 1 ? Lang.t("Sempre", "Always")
                            : last ? Lang.t("Dalla ", "From ") + (i + 1)
                            + Lang.t("a volta", "x on")
                            : (i + 1) + Lang.t("a volta", "x");
                    lore.add("&7" + when + ": &f" + Text.formatDuration(durations.get(i)));
                }
            }
        }
        lore.add(Lang.t("&7Testo: &f", "&7Text: &f") + reason.getReason());
        lore.add("&8id: " + reason.getId());
        if (action != null) {
            lore.add("");
            lore.add(action);
        }
        return lore;
    }
}
