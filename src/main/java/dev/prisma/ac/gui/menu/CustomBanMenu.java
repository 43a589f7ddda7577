/*
 * Bans the target player for a length the viewer picks, either from a preset button or typed in
 * chat. Either way the length goes to askReason, which asks for the reason in chat and then opens
 * a ConfirmMenu. The ban is only made when that menu is confirmed, and it is tagged with the
 * source "custom". The duration travels as milliseconds from the button or parsed text, through
 * askReason, into the ban call.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.Text;

import java.util.List;

import org.bukkit.entity.Player;

/** Ban a durata personalizzata: durata rapida / altra durata in chat, poi motivo in chat. */
public final class CustomBanMenu extends Menu {

    // {italiano, english, durata parsabile, icona}
    private static final String[][] DURATIONS = {
            {"1 ora", "1 hour", "1h", "CLOCK"},
            {"12 ore", "12 hours", "12h", "CLOCK"},
            {"1 giorno", "1 day", "1d", "COAL"},
            {"3 giorni", "3 days", "3d", "IRON_INGOT"},
            {"7 giorni", "7 days", "7d", "GOLD_INGOT"},
            {"14 giorni", "14 days", "14d", "DIAMOND"},
            {"30 giorni", "30 days", "30d", "EMERALD"},
            {"Per sempre", "Forever", "perm", "NETHERITE_INGOT"}};

    private final Menu parent;
    private final String target;

    public CustomBanMenu(PrismaPlugin plugin, Player viewer, Menu parent, String target) {
        super(plugin, viewer);
        this.parent = parent;
        this.target = target;
    }

    @Override
    protected String title() {
        return Lang.t("&8Ban a &c", "&8Ban &c") + target + Lang.t(" &8- durata", " &8- duration");
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        set(4, Items.of("NAME_TAG", Lang.t("&c&lBan personalizzato", "&c&lCustom ban"),
                Lang.t("&71. scegli la durata qui sotto", "&71. choose the duration below"),
                Lang.t("&72. scrivi il motivo in chat", "&72. type the reason in chat"),
                Lang.t("&73. conferma", "&73. confirm")));

        // Two rows of four slots in the 4-row inventory, one per DURATIONS entry in order. There
        // must be at least as many slots as DURATIONS rows.
        int[] slots = {10, 11, 12, 13, 19, 20, 21, 22};
        for (int i = 0; i < DURATIONS.length; i++) {
            String[] d = DURATIONS[i];
            // Parsed once per button while building, so each click handler captures its own fixed
            // value.
            long ms = Text.parseDuration(d[2]);
            set(slots[i], Items.of(d[3], "&f" + Lang.t(d[0], d[1]), Lang.t("&eClick: scegli", "&eClick: choose")),
                    click -> askReason(ms));
        }
        set(15, Items.of("OAK_SIGN", Lang.t("&eAltra durata", "&eOther duration"),
                        Lang.t("&7Scrivila in chat: 45m, 2d, 1d12h, 2w, 1mo...",
                                "&7Type it in chat: 45m, 2d, 1d12h, 2w, 1mo..."),
                        "", Lang.t("&eClick: scrivi", "&eClick: type")),
                click -> chat().ask(viewer,
                        Lang.t("Durata del ban a ", "Ban duration for ") + target
                                + Lang.t(" (es. 45m, 2d, 1d12h, 2w, perm)",
                                        " (e.g. 45m, 2d, 1d12h, 2w, perm)"),
                        text -> {
                            long ms = Text.parseDuration(text.trim());
                            // && binds tighter than ||, so this rejects negative results and
                            // anything from 1 to 59,999 ms. Zero and values of one minute or more
                            // pass. A result of 30,000 ms, for example, is refused with the
                            // minimum-1m note.
                            if (ms < 0 || ms > 0 && ms < 60_000) {
                                viewer.sendMessage(Text.color(Lang.t("&cDurata non valida: ",
                                        "&cInvalid duration: ") + text + Lang.t(" &7(minimo 1m)",
                                                " &7(minimum 1m)")));
                                // After the error the viewer is returned to this menu and
                                // askReason is never reached.
                                open();
                                return;
                            }
                            askReason(ms);
                        }, this::open));

        back(27, parent);
        fillEmpty();
    }

    private void askReason(long duration) {
        // Built once and used both as the head of the reason prompt and as the ConfirmMenu title,
        // so both show the same duration and target.
        String what = "Ban " + Text.formatDuration(duration) + Lang.t(" a ", ": ") + target;
        chat().ask(viewer, what + Lang.t("\nScrivi il motivo (quello che leggera' il giocatore)\n",
                        "\nType the reason (what the player will read)\n")
                        + Lang.t("Un punto '.' = \"Cheating\"", "A dot '.' = \"Cheating\""),
                text -> {
                    // A lone dot or blank input becomes "Cheating". Any other input is trimmed, so
                    // "  xray " becomes "xray".
                    String reason = text.trim().equals(".") || text.isBlank() ? "Cheating" : text.trim();
                    new ConfirmMenu(plugin, viewer, this, what,
                            List.of(Lang.t("&7Motivo: &f", "&7Reason: &f") + reason), () -> {
                        String error = plugin.getStaff().getPunishments()
                                .ban(target, reason, duration, viewer.getName(), "custom");
                        // A non-null result from ban is treated as an error text and sent with the
                        // plugin prefix. On null nothing is sent here.
                        if (error != null) {
                            viewer.sendMessage(Text.color("&8[&bPrisma&8] &c" + error));
                        }
                    }).open();
                }, this::open);
    }
}
