/*
 * Edits one punishment reason, which is looked up by id in `StaffPunishments` on every build. If
 * the lookup fails, only a "deleted" marker and the back button are shown. Each item changes a
 * field on the `PunishReason` object and then calls `staff.saveReasons()`. In-place clicks call
 * `redraw()`, while chat prompts reopen the menu with `open()` whether the player answers or
 * cancels. Deletion needs a shift-click and returns to the parent menu.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.StaffPunishments;
import dev.prisma.ac.staff.Text;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One punishment reason: what it says and how long it lasts per offense. */
public final class ReasonEditMenu extends Menu {

    private final Menu parent;
    /**
     * Only the id is kept, not the reason object, so every rebuild sees the reason's current
     * state, including its removal.
     */
    private final String id;

    public ReasonEditMenu(PrismaPlugin plugin, Player viewer, Menu parent, String id) {
        super(plugin, viewer);
        this.parent = parent;
        this.id = id;
    }

    @Override protected String title() { return Lang.t("&8Motivo &7", "&8Reason &7") + id; }
    @Override protected int rows() { return 4; }

    @Override
    protected void build() {
        StaffPunishments staff = plugin.getStaff().getPunishments();
        PunishReason reason = staff.getReason(id);
        // This happens after the reason has been deleted, including deletion from this same menu.
        if (reason == null) {
            set(13, Items.of("BARRIER", Lang.t("&cMotivo eliminato", "&cReason deleted")));
            back(27, parent);
            return;
        }

        set(4, Items.of(reason.getIcon(), "&f" + reason.getName(), ReasonsMenu.describe(reason, null)));

        set(10, Items.of("NAME_TAG", Lang.t("&bNome", "&bName"), "&f" + reason.getName(), "",
                Lang.t("&eClick: scrivi", "&eClick: type")), click ->
                chat().ask(viewer, Lang.t("Nome del motivo (quello che vede lo staff nel menu)",
                        "Reason name (what staff see in the menu)"),
                        text -> { reason.setName(text); staff.saveReasons(); open(); }, this::open));

        set(11, Items.of(typeIcon(reason.getType()), Lang.t("&bTipo", "&bType"),
                (reason.getType() == PunishReason.Type.BAN ? "&a> " : "&8  ") + "Ban",
                (reason.getType() == PunishReason.Type.KICK ? "&a> " : "&8  ") + Lang.t("Espulsione", "Kick"),
                (reason.getType() == PunishReason.Type.WARNING ? "&a> " : "&8  ") + Lang.t("Avviso", "Warning"),
                "", Lang.t("&eClick: cambia", "&eClick: change")), click -> {
                    // Cycles to the next type on each click. The exact order comes from
                    // `Type.next()`.
                    reason.setType(reason.getType().next());
                    // A ban needs at least one duration.
                    if (reason.getType() == PunishReason.Type.BAN && reason.getDurations().isEmpty()) {
                        // Switching to BAN with no durations fills in a default ladder, so a ban
                        // never ends up without a duration.
                        reason.setDurations("7d, 30d, perm");
                    }
                    staff.saveReasons();
                    redraw();
                });

        set(12, Items.of("CLOCK", Lang.t("&bDurate", "&bDurations"),
                "&f" + (reason.getDurationsText().isEmpty() ? Lang.t("permanente", "permanent") : reason.getDurationsText()), "",
                Lang.t("&7Una durata per ogni recidiva, con la virgola.", "&7One duration per repeat offense, comma-separated."),
                Lang.t("&7L'ultima vale anche per le volte dopo.", "&7The last one also applies to later offenses."),
                Lang.t("&8m minuti, h ore, d giorni, w settimane,", "&8m minutes, h hours, d days, w weeks,"),
                Lang.t("&8mo mesi, perm per sempre", "&8mo months, perm forever"), "",
                Lang.t("&eClick: scrivi", "&eClick: type")), click ->
                chat().ask(viewer, Lang.t("Durate separate da virgola, es. 7d, 30d, perm\n(una sola = sempre quella)",
                        "Durations separated by commas, e.g. 7d, 30d, perm\n(just one = always that one)"), text -> {
                            // A blank answer is refused only for BAN. For other types it is passed
                            // to `setDurations`, whose false result reports the text as not
                            // understood and skips the save.
                            if (reason.getType() == PunishReason.Type.BAN && text.isBlank()) {
                                viewer.sendMessage(Text.color(Lang.t("&cPer un ban serve almeno una durata (perm = per sempre).",
                                        "&cA ban needs at least one duration (perm = forever).")));
                            } else if (!reason.setDurations(text)) {
                                viewer.sendMessage(Text.color(Lang.t("&cNon ho capito le durate: ", "&cCould not understand the durations: ") + text));
                            } else {
                                staff.saveReasons();
                                viewer.sendMessage(Text.color(Lang.t("&aDurate: ", "&aDurations: ") + reason.getDurationsText()));
                            }
                            // Reopens in every branch, so the player sees the unchanged or updated
                            // item either way.
                            open();
                        }, this::open));

        set(13, Items.of("WRITABLE_BOOK", Lang.t("&bTesto del motivo", "&bReason text"),
                Lang.t("&7Quello che legge il giocatore punito:", "&7What the punished player reads:"),
                "&f" + reason.getReason(), "", Lang.t("&eClick: scrivi", "&eClick: type")),
                click -> chat().ask(viewer, Lang.t("Testo del motivo (lo legge il giocatore)", "Reason text (the player reads it)"),
                        text -> { reason.setReason(text); staff.saveReasons(); open(); }, this::open));

        set(14, Items.of("ITEM_FRAME", Lang.t("&bIcona", "&bIcon"),
                Lang.t("&7Ora: &f", "&7Current: &f") + reason.getIcon(), "",
                Lang.t("&eClick: usa l'oggetto che hai in mano", "&eClick: use the item in your hand")), click -> {
                    // The item in the main hand supplies the icon, stored by its material name.
                    ItemStack hand = viewer.getInventory().getItemInMainHand();
                    // Catches an empty hand, including the `AIR`, `CAVE_AIR` and `VOID_AIR`
                    // materials, which all end in "AIR".
                    if (hand == null || hand.getType().name().endsWith("AIR")) {
                        viewer.sendMessage(Text.color(Lang.t("&7Prendi in mano l'oggetto da usare come icona.", "&7Hold the item to use as the icon.")));
                        return;
                    }
                    reason.setIcon(hand.getType().name());
                    staff.saveReasons();
                    redraw();
                });

        set(16, Items.of("LAVA_BUCKET", Lang.t("&cElimina motivo", "&cDelete reason"),
                Lang.t("&7Lo storico dei giocatori resta.", "&7Player history is kept."), "",
                Lang.t("&eShift+click: elimina", "&eShift+click: delete")), click -> {
                    // A plain click only prints a hint, so a stray click cannot delete the reason.
                    if (!click.isShiftClick()) {
                        viewer.sendMessage(Text.color(Lang.t("&7Per sicurezza serve &eshift+click&7.", "&7For safety, &eshift+click&7 is required.")));
                        return;
                    }
                    // The name in the confirmation message comes from the local `reason` object,
                    // which is still in scope after deletion.
                    staff.deleteReason(reason.getId());
                    viewer.sendMessage(Text.color("&8[&bPrisma&8] " + Lang.t("&7Motivo &f", "&7Reason &f")
                            + reason.getName() + Lang.t(" &7eliminato.", " &7deleted.")));
                    parent.open();
                });

        back(27, parent);
        fillEmpty();
    }

    /**
     * `KICK` and `WARNING` get their own icons. `BAN`, and any other type, falls through to
     * `IRON_AXE`.
     */
    static String typeIcon(PunishReason.Type type) {
        return switch (type) {
            case KICK -> "LEATHER_BOOTS";
            case WARNING -> "PAPER";
            default -> "IRON_AXE";
        };
    }
}
