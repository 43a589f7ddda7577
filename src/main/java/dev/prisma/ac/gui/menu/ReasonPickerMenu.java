/*
 * Lists the reasons on file in slots 0 to 44 with their type, durations and text, then hands the
 * clicked reason to the caller's callback. This menu does not close or reopen itself on a pick, so
 * what happens next is up to the callback. Reasons beyond the 45th are not shown.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.PunishReason;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** Pick a reason from the ones on file. */
public final class ReasonPickerMenu extends Menu {

    private final Menu parent;
    /**
     * Receives the picked reason. It runs once per click, so repeated clicks call it again.
     */
    private final Consumer<PunishReason> onPick;

    public ReasonPickerMenu(PrismaPlugin plugin, Player viewer, Menu parent, Consumer<PunishReason> onPick) {
        super(plugin, viewer);
        this.parent = parent;
        this.onPick = onPick;
    }

    @Override protected String title() { return Lang.t("&8Scegli un motivo", "&8Choose a reason"); }
    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        int slot = 0;
        for (PunishReason reason : plugin.getStaff().getPunishments().getReasons()) {
            // Stops at slot 44 so the bottom row stays free for the back button.
            if (slot > 44) break;
            set(slot++, Items.of(reason.getIcon(), "&f" + reason.getName(),
                    reason.getType().color + reason.getType().label() + " &7" + reason.getDurationsText(),
                    "&7" + reason.getReason(), "", Lang.t("&eClick: scegli", "&eClick: choose")),
                    click -> onPick.accept(reason));
        }
        back(45, parent);
        fillRow(5);
    }
}
