package dev.prisma.ac.gui;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base dei menu. Un Menu e' anche il proprio InventoryHolder.
 *
 * Le azioni dei click girano sul main thread, dentro una sessione
 * dell'editor di configurazione.
 */
public abstract class Menu implements InventoryHolder {

    @FunctionalInterface
    public interface Action {
        void click(ClickType type);
    }

    /** Inventari aperti -> Menu che li ha creati. */
    private static final java.util.Map<org.bukkit.inventory.Inventory, Menu> OPEN =
            new java.util.HashMap<>();

    /**
     * Lookup is by the inventory instance; a null top inventory never has a menu.
     */
    static Menu find(org.bukkit.inventory.Inventory top) {
        if (OPEN.isEmpty() || top == null) return null;
        return OPEN.get(top);
    }

    static void closed(org.bukkit.inventory.Inventory inventory) {
        if (!OPEN.isEmpty()) OPEN.remove(inventory);
    }

    /**
     * Chiude i menu ancora aperti. Il confronto con l'inventario in cima evita
     * di chiudere l'inventario di chi nel frattempo ne ha aperto un altro.
     */
    public static void closeAll() {
        // The loop runs over a copy because closing an inventory fires close handling that can
        // remove entries from OPEN.
        for (Menu menu : new java.util.ArrayList<>(OPEN.values())) {
            if (menu.viewer.isOnline()
                    && menu.inventory.equals(menu.viewer.getOpenInventory().getTopInventory())) {
                menu.viewer.closeInventory();
            }
        }
        // Also drops entries whose viewer is offline or has moved to another inventory.
        OPEN.clear();
    }

    protected final PrismaPlugin plugin;
    protected final Player viewer;

    private final Map<Integer, Action> actions = new HashMap<>();
    private Inventory inventory;

    protected Menu(PrismaPlugin plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    /** Titolo del menu, gia' localizzato. */
    protected abstract String title();

    /** Numero di righe dell'inventario. */
    protected abstract int rows();

    /** Disegna i contenuti; chiamata anche dai redraw, a inventario svuotato. */
    protected abstract void build();

    public final void open() {
        // Any pending chat input is dropped silently; its onCancel does not run.
        chat().cancel(viewer); // un input lasciato appeso cade aprendo altro
        String title = Text.color(Theme.title(title()));
        inventory = Bukkit.createInventory(this, rows() * 9,
                title.length() > 64 ? title.substring(0, 64) : title);
        // Contents are drawn before opening, so the viewer never sees an empty inventory.
        draw();
        viewer.openInventory(inventory);
        // Registrato solo se l'inventario aperto e' davvero quello creato qui.
        if (inventory.equals(viewer.getOpenInventory().getTopInventory())) OPEN.put(inventory, this);
    }

    /** Ridisegna nello stesso inventario; se non e' ancora aperto, lo apre. */
    public final void redraw() {
        // Calling redraw before open behaves like open.
        if (inventory == null) {
            open();
            return;
        }
        draw();
    }

    private void draw() {
        // Actions are cleared together with the contents, so no slot keeps a handler from a
        // previous build.
        actions.clear();
        inventory.clear();
        build();
        frame();
    }

    private void frame() {
        // Ultimo slot libero: una X che chiude il menu.
        int last = inventory.getSize() - 1;
        // The close button goes only into a last slot that build left empty or framed and without
        // an action.
        if (Items.isFiller(inventory.getItem(last)) && !actions.containsKey(last)) {
            set(last, Items.of("BARRIER", Theme.closeName()), click -> viewer.closeInventory());
        }
        // Tema scuro: accenti ai lati della voce centrale, se il resto della prima riga e' cornice.
        if (Theme.dark() && inventory.getSize() >= 18) {
            ItemStack centre = inventory.getItem(4);
            if (centre == null || Items.isFiller(centre)) return;
            for (int slot = 0; slot < 9; slot++) {
                ItemStack item = inventory.getItem(slot);
                if (slot != 4 && (item == null || !Items.isFiller(item) || actions.containsKey(slot))) {
                    return;
                }
            }
            inventory.setItem(3, Items.accent());
            inventory.setItem(5, Items.accent());
        }
    }

    /** Piazza una voce e la sua azione; gli slot fuori range si ignorano in silenzio. */
    protected final void set(int slot, ItemStack item, Action action) {
        if (slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        // A null action leaves any action already on that slot in place.
        if (action != null) actions.put(slot, action);
    }

    protected final void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Riempie gli slot vuoti di una riga con la cornice. */
    protected final void fillRow(int row) {
        // Only null slots are filled; items already placed are kept.
        for (int slot = row * 9; slot < row * 9 + 9; slot++) {
            if (inventory.getItem(slot) == null) inventory.setItem(slot, Items.filler());
        }
    }

    /** Riempie tutti gli slot vuoti con la cornice. */
    protected final void fillEmpty() {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) inventory.setItem(slot, Items.filler());
        }
    }

    /**
     * Freccia di pagina: sinistro va avanti, destro indietro, con giro
     * dall'ultima alla prima. Con una sola pagina non compare.
     */
    protected final void pager(int slot, int page, int pages, java.util.function.IntConsumer goTo) {
        // page is zero-based. With 3 pages on page 0, left goes to 1 and right goes to (0+3-1)%3 =
        // 2.
        if (pages <= 1) return;
        set(slot, Items.of("ARROW", Lang.t("&bPagina &f", "&bPage &f") + (page + 1) + "&7/&f" + pages,
                Lang.t("&aSinistro: pagina dopo   &cDestro: pagina prima",
                        "&aLeft: next page   &cRight: previous page")), click -> goTo.accept(
                        click.isRightClick() ? (page + pages - 1) % pages : (page + 1) % pages));
    }

    protected final void back(int slot, Menu parent) {
        // Without a parent, the slot gets a close button instead of a back arrow.
        if (parent == null) {
            set(slot, Items.of("BARRIER", Theme.closeName()), click -> viewer.closeInventory());
            return;
        }
        set(slot, Items.of("ARROW", Theme.backName(),
                        "&8" + ChatColor.stripColor(Text.color(parent.title()))),
                click -> parent.open());
    }

    /** L'ingresso dei click: controlla il menu aperto e solo dopo esegue. */
    final void handle(int slot, ClickType type) {
        // Only these click types reach actions; number keys, double clicks and middle clicks are
        // ignored.
        if (type != ClickType.LEFT && type != ClickType.RIGHT && type != ClickType.SHIFT_LEFT
                && type != ClickType.SHIFT_RIGHT && type != ClickType.DROP
                && type != ClickType.CONTROL_DROP) {
            return;
        }
        Action action = actions.get(slot);
        if (action == null) return;

        // Runs on the main thread on a later tick, so the open-menu check must be repeated inside.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Dopo il cambio di tick il giocatore potrebbe aver chiuso o
            // aperto altro inventario: l'azione non appartiene piu' a questo menu.
            if (find(viewer.getOpenInventory().getTopInventory()) != this) return;
            // The finally block always ends the editor session, even when the action throws.
            ConfigEditor editor = plugin.getStaff().getEditor();
            editor.beginEdit(viewer);
            try {
                action.click(type);
            } catch (RuntimeException error) {
                viewer.sendMessage(Text.color(Lang.t(
                        "&cErrore nel menu: ", "&cMenu error: ") + error.getMessage()));
                plugin.getLogger().warning(Lang.t("Errore nel menu ",
                        "Error in menu ") + getClass().getSimpleName() + ": " + error);
                error.printStackTrace();
            } finally {
                editor.endEdit();
            }
        });
    }

    protected final ChatInput chat() {
        // All menus share the staff ChatInput, which is how open() can cancel a pending request.
        return plugin.getStaff().getChat();
    }

    @Override
    public final Inventory getInventory() {
        return inventory;
    }
}
