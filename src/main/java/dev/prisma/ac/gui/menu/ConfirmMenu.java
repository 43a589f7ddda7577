package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Confirmation step before an action that must not fire on a mis-click.
 * The confirm button runs the action only once; cancel goes back to the
 * parent menu, or closes the inventory when there is none.
 */
public final class ConfirmMenu extends Menu {
    private final Menu parent;
    private final String question;
    private final List<String> details;
    private final Runnable onConfirm;
    /**
     * Makes the confirm button one-shot, even when it is clicked several times before the
     * inventory closes.
     */
    private boolean used;

    public ConfirmMenu(PrismaPlugin plugin, Player viewer, Menu parent, String question,
                       List<String> details, Runnable onConfirm) {
        super(plugin, viewer);
        this.parent = parent;
        this.question = question;
        this.details = details;
        this.onConfirm = onConfirm;
    }

    @Override
    protected String title() {
        return Lang.t("&8Confermi?", "&8Confirm?");
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        set(11, Items.of("LIME_CONCRETE", Lang.t("&a&lCONFERMA", "&a&lCONFIRM"), details), click -> {
            if (used) return;
            // Set before closing and running, so a second click cannot run the action again.
            used = true;
            viewer.closeInventory();
            // Runs after the inventory is closed; the action is free to open a menu of its own.
            onConfirm.run();
        });
        set(13, Items.of("PAPER", "&f" + question, details));
        set(15, Items.of("RED_CONCRETE", Lang.t("&c&lANNULLA", "&c&lCANCEL")), click -> {
            // With no parent, cancel simply closes the inventory.
            if (parent != null) parent.open();
            else viewer.closeInventory();
        });
        fillEmpty();
    }
}
