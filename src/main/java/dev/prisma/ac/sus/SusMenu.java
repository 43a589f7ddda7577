/*
 * Builds and drives a six-row chest menu that lists suspects from the suspicion service, with one
 * head per suspect and a bottom row of controls. open creates the menu, renders it and registers
 * it in the static OPEN map, which is keyed by inventory and shared by every method that looks a
 * menu up. The nested listener finds the menu for a click in that map, cancels the click, and
 * passes top-inventory clicks made by the menu's own viewer to click. click either toggles some
 * state and re-renders at once, or defers closing, teleporting and opening other menus to the next
 * tick. refreshAll re-renders each menu still on screen and keeps heads in the positions they had;
 * the close handler, closeAll and refreshAll all remove entries from OPEN.
 */
package dev.prisma.ac.sus;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Theme;
import dev.prisma.ac.gui.menu.PunishMenu;
import dev.prisma.ac.math.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Lista dei sospetti come GUI: ogni testa e' un giocatore con nome, punteggio, ping,
 * ultimi flag e check piu' scattati; sotto ci sono i comandi.
 *
 * Click sulla testa:
 *   sinistro      teletrasporta al giocatore
 *   destro        scheda con le info in chat
 *   shift+click   debug dei check sul giocatore
 *   Q (drop)      menu punizioni
 */
@SuppressWarnings("deprecation")
public final class SusMenu implements InventoryHolder {

    /**
     * Six rows of nine slots: heads fill slots 0–44 and the bottom row 45–53 holds the border
     * glass and the five control slots below.
     */
    private static final int SIZE = 54;
    private static final int SLOT_VANISH = 45;
    private static final int SLOT_BACK = 47;
    private static final int SLOT_REFRESH = 49;
    private static final int SLOT_ALERTS = 51;
    private static final int SLOT_CLOSE = 53;

    /** Menu aperti, per inventory. */
    private static final Map<Inventory, SusMenu> OPEN = new HashMap<>();

    private final PrismaPlugin plugin;
    /**
     * The only player whose clicks are acted on; their vanish state, alert subscription and back
     * location also decide how the control row is drawn.
     */
    private final Player viewer;

    /** slot -> uuid della testa in quello slot, per i click. */
    private final Map<Integer, UUID> slots = new HashMap<>();

    /** Ordine gia' mostrato: i giocatori restano fermi finche' ce n'e' uno nuovo o uno se ne va. */
    private final List<UUID> order = new ArrayList<>();

    /**
     * Set by open right after construction, because createInventory needs this menu as its holder;
     * it stays null until then.
     */
    private Inventory inventory;

    /**
     * Private so that instances only come from open, which fills inventory and registers the menu
     * before any click can reach it.
     */
    private SusMenu(PrismaPlugin plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    /** Apre la lista. */
    public static void open(PrismaPlugin plugin, Player viewer) {
        // The title counts the whole snapshot, but render shows at most 45 heads: 60 suspects give
        // "(60)" with 45 heads. refreshAll does not update the title.
        SusMenu menu = new SusMenu(plugin, viewer);
        List<SuspicionService.Suspect> list = plugin.getSuspicion().snapshot();
        menu.inventory = Bukkit.createInventory(menu, SIZE,
                color(Theme.title("&8Sus list &7(" + list.size() + ")")));
        menu.render(list);
        viewer.openInventory(menu.inventory);
        OPEN.put(menu.inventory, menu);
    }

    /** Chiude tutte le liste aperte. */
    public static void closeAll() {
        // Iterates over a copy because closeInventory fires InventoryCloseEvent, and onClose
        // removes from OPEN while the loop would still be walking it.
        for (SusMenu menu : new ArrayList<>(OPEN.values())) {
            // Closes only viewers who still have this exact menu on top, so a viewer who moved to
            // another inventory is left alone.
            if (menu.viewer.isOnline() && menu.inventory.equals(
                    menu.viewer.getOpenInventory().getTopInventory())) {
                menu.viewer.closeInventory();
            }
        }
        OPEN.clear();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Ridisegna le liste aperte riusando l'ordine gia' mostrato. */
    public static void refreshAll() {
        // An explicit iterator lets stale menus be removed in the middle of the loop.
        Iterator<Map.Entry<Inventory, SusMenu>> iterator = OPEN.entrySet().iterator();
        while (iterator.hasNext()) {
            SusMenu menu = iterator.next().getValue();
            // A menu is stale when its viewer is offline or no longer has it as the top inventory,
            // for example after a close event was never received.
            if (!menu.viewer.isOnline() || !menu.inventory.equals(
                    menu.viewer.getOpenInventory().getTopInventory())) {
                iterator.remove();
                continue;
            }
            List<SuspicionService.Suspect> fresh = menu.plugin.getSuspicion().snapshot();
            // Index of the fresh snapshot by uuid. Removing entries while walking the old order
            // marks those suspects as already placed.
            Map<UUID, SuspicionService.Suspect> byUuid = new HashMap<>();
            for (SuspicionService.Suspect s : fresh) {
                byUuid.put(s.uuid, s);
            }
            // Mantiene le posizioni mostrate la prima volta; chi e' nuovo si accoda.
            List<SuspicionService.Suspect> merged = new ArrayList<>();
            // Example: order [A,B,C] and fresh [D,A,C] give [A,C] here, since B is gone. That
            // leaves {D} in byUuid, which the next loop appends to give [A,C,D].
            for (UUID uuid : menu.order) {
                SuspicionService.Suspect s = byUuid.remove(uuid);
                if (s != null) {
                    merged.add(s);
                }
            }
            // Suspects that are new to the list are appended in the snapshot's own order.
            for (SuspicionService.Suspect s : fresh) {
                if (byUuid.containsKey(s.uuid)) {
                    merged.add(s);
                }
            }
            // render replaces order with merged, cut at 45 entries.
            menu.render(merged);
        }
    }

    // --------------------------------------------------------------------------------------

    private void render(List<SuspicionService.Suspect> entries) {
        // Clears the inventory, the slot map and the order, then rebuilds them. order ends up
        // holding only the heads actually shown, so a suspect past the 45th is treated as new on
        // the next refresh and appended again.
        SuspicionService svc = plugin.getSuspicion();
        inventory.clear();
        slots.clear();
        order.clear();

        // Corpo: le prime cinque righe, una testa per sospetto.
        int slot = 0;
        for (SuspicionService.Suspect entry : entries) {
            // The cap keeps heads out of the bottom control row.
            if (slot >= 45) {
                break;
            }
            inventory.setItem(slot, head(entry, svc));
            slots.put(slot, entry.uuid);
            order.add(entry.uuid);
            slot++;
        }
        // Slot 22 is the centre of the five body rows (row 2, column 4).
        if (entries.isEmpty()) {
            inventory.setItem(22,
                    item(Material.LIME_DYE, Lang.t("&aNessun sospetto", "&aNo suspects"),
                            Lang.t("&7Nessuno ha superato ", "&7Nobody has gone above ")
                                    + SuspicionService.round(svc.getMinScore()) + Lang.t(" punti.", " points."),
                            Lang.t("&7La lista si riempie da sola coi flag dei check.",
                                    "&7The list fills up by itself from check flags.")));
        }

        // Ultima riga: bordo e comandi.
        ItemStack glass = item(Items.material(Theme.border()), " ");
        // The whole bottom row is filled with glass first, and the controls then overwrite their
        // own slots. 46, 48, 50 and 52 stay glass, and so does 47 when there is no back location.
        for (int s = 45; s < SIZE; s++) {
            inventory.setItem(s, glass);
        }

        // With no vanish service the viewer counts as not vanished.
        boolean vanished = plugin.getVanish() != null && plugin.getVanish().isVanished(viewer);
        inventory.setItem(SLOT_VANISH,
                item(vanished ? Material.ENDER_EYE : Material.ENDER_PEARL,
                        vanished ? Lang.t("&bVanish: &aATTIVO", "&bVanish: &aON")
                                : Lang.t("&bVanish: &cspento", "&bVanish: &coff"),
                        Lang.t("&7Clicca per ", "&7Click to ")
                                + (vanished ? Lang.t("tornare visibile", "become visible again")
                                : Lang.t("sparire (anche dalla tab)", "vanish (from the tab list too)"))));

        // The back button is drawn only when a return location exists; click checks hasBack again
        // before acting.
        if (plugin.getSusCommand() != null && plugin.getSusCommand().hasBack(viewer)) {
            inventory.setItem(SLOT_BACK,
                    item(Material.COMPASS, Lang.t("&eTorna indietro", "&eGo back"),
                            Lang.t("&7Dove eri prima dell'ultimo teletrasporto",
                                    "&7Where you were before the last teleport"),
                            "&8(/sus back)"));
        }

        inventory.setItem(SLOT_REFRESH,
                item(Material.CLOCK, Lang.t("&fAggiorna", "&fRefresh"),
                        Lang.t("&7Il punteggio sale coi flag (peso del check,",
                                "&7The score rises with flags (check weight,"),
                        Lang.t("&7di piu' se i check sono di categorie diverse)",
                                "&7more if the checks are from different categories)"),
                        Lang.t("&7e si dimezza ogni ", "&7and halves every ")
                                + SuspicionService.round(svc.getHalfLifeMinutes()) + Lang.t(" minuti.", " minutes."),
                        Lang.t("&8Si aggiorna da solo ogni 2 secondi.", "&8Refreshes by itself every 2 seconds.")));

        // The alert state is whether the viewer's uuid is in the plugin's alert set, the same set
        // the alerts click toggles.
        boolean alerts = plugin.getAlertViewers().contains(viewer.getUniqueId());
        inventory.setItem(SLOT_ALERTS,
                item(Material.BELL,
                        alerts ? Lang.t("&fAlert: &aaccesi", "&fAlerts: &aon")
                                : Lang.t("&fAlert: &cspenti", "&fAlerts: &coff"),
                        Lang.t("&7Clicca per ", "&7Click to ")
                                + (alerts ? Lang.t("spegnerli", "turn them off") : Lang.t("accenderli", "turn them on"))));

        // The close button is the last slot of the control row.
        inventory.setItem(SLOT_CLOSE, item(Material.BARRIER, Lang.t("&cChiudi", "&cClose")));
    }

    /** Testa con nome colorato per score e lore con la storia del giocatore. */
    private ItemStack head(SuspicionService.Suspect entry, SuspicionService svc) {
        // Online suspects get a player head that will carry their skin; offline ones get a plain
        // skeleton skull.
        ItemStack stack = new ItemStack(entry.isOnline() ? Material.PLAYER_HEAD : Material.SKELETON_SKULL);
        ItemMeta meta = stack.getItemMeta();
        if (meta instanceof SkullMeta && entry.isOnline()) {
            Player skinSource = Bukkit.getPlayer(entry.uuid);
            // The online Player is preferred as the skin owner, with an offline lookup by uuid as
            // the fallback.
            OfflinePlayer owner = skinSource != null ? skinSource : Bukkit.getOfflinePlayer(entry.uuid);
            try {
                ((SkullMeta) meta).setOwningPlayer(owner);
            } catch (Throwable ignored) {
                // la skin e' solo estetica: senza resta la testa generica
            }
        }
        // Both the colour and the level label are derived from the same score, so the name and the
        // number always share a colour.
        String color = svc.color(entry.score);
        meta.setDisplayName(color(color + entry.name + " &8- " + color + SuspicionService.round(entry.score)
                + " &8(" + svc.level(entry.score) + ")"));

        List<String> body = new ArrayList<>();
        // The first element of recent is shown as the last flag, with its info cut to 42
        // characters.
        if (!entry.recent.isEmpty()) {
            SuspicionService.Flag last = entry.recent.get(0);
            body.add(Lang.t("&7Ultimo flag: &f", "&7Last flag: &f") + SuspicionService.ago(last.at)
                    + " &8- &b" + last.check);
            body.add("&8  " + SusCommand.cut(last.info, 42));
        }
        if (!entry.counts.isEmpty()) {
            body.add(Lang.t("&7Check (ultimi 10 min):", "&7Checks (last 10 min):"));
            // The post-increment stops the loop after five entries, in the map's iteration order:
            // with seven checks, entries 0–4 are added and the sixth sees shown at 5 and breaks.
            int shown = 0;
            for (Map.Entry<String, Integer> count : entry.counts.entrySet()) {
                if (shown++ >= 5) {
                    break;
                }
                body.add("&8 \u2022 &b" + count.getKey() + " &7x" + String.valueOf(count.getValue()));
            }
        }
        // Live details and click hints appear only for online targets; without PlayerData the ping
        // line is left out but the rest still shows.
        Player target = Bukkit.getPlayer(entry.uuid);
        if (target != null) {
            PlayerData play = plugin.getDataManager().get(entry.uuid);
            if (play != null) {
                // VL is rounded to one decimal, and combat means a fight within the last 3000 ms.
                body.add("&7Ping: &f" + play.getTransactionPing() + "ms &8| &7VL: &f"
                        + MathUtil.round(play.getTotalVl(), 1)
                        + (play.isInCombat(3000L) ? Lang.t(" &8| &cin combattimento", " &8| &cin combat") : ""));
            }
            // Mondo e, se e' lo stesso del viewer, distanza.
            String worldLine = target.getWorld().getName();
            // Distance is computed only in the same world, since Location.distance throws across
            // worlds; the int cast truncates, so 12.9 shows as 12.
            if (target.getWorld() == viewer.getWorld()) {
                worldLine += " &8(" + (int) target.getLocation().distance(viewer.getLocation())
                        + Lang.t(" blocchi da te)", " blocks from you)");
            }
            body.add(Lang.t("&7Mondo: &f", "&7World: &f") + worldLine);
            body.add("");
            // The hint mentions vanish only when sus.vanishOnTeleport is set, and that setting
            // defaults to true.
            boolean vanishTp = plugin.getConfig().getBoolean("sus.vanishOnTeleport", true);
            body.add(Lang.t("&eClick sinistro &7\u00bb teletrasporto", "&eLeft click &7\u00bb teleport")
                    + (vanishTp ? " &8(in vanish)" : ""));
            body.add(Lang.t("&eClick destro &7\u00bb scheda in chat", "&eRight click &7\u00bb info card in chat"));
            // The debug state is whether the viewer's uuid is in the target's debug viewer set,
            // the same set that shift-click toggles.
            boolean debugging = play != null && play.getDebugViewers().contains(viewer.getUniqueId());
            body.add("&eShift+click &7\u00bb debug "
                    + (debugging ? Lang.t("&aattivo", "&aon") : Lang.t("&8spento", "&8off")));
            body.add(Lang.t("&eQ &7\u00bb menu punizioni", "&eQ &7\u00bb punishment menu"));
        } else {
            // The relative time suffix in either language is stripped so the line reads "Offline
            // for 5m" rather than "5m ago".
            body.add(Lang.t("&8Offline da ", "&8Offline for ")
                    + SuspicionService.ago(entry.offlineSince).replace(" fa", "").replace(" ago", ""));
            body.add(Lang.t("&eQ &7\u00bb menu punizioni", "&eQ &7\u00bb punishment menu"));
        }
        // Colour codes are translated once, after all lines are built.
        List<String> colored = new ArrayList<>();
        for (String line : body) {
            colored.add(color(line));
        }
        meta.setLore(colored);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Builds a named control item. The name and lore pass through Theme before & codes are
     * translated, and an item whose meta is null is returned bare.
     */
    private static ItemStack item(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(Theme.name(name)));
            List<String> lines = new ArrayList<>();
            for (String line : Theme.lore(Arrays.asList(lore))) {
                lines.add(color(line));
            }
            meta.setLore(lines);
            Items.hideExtras(meta);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Turns & colour codes into the section-sign codes that Minecraft displays.
     */
    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    // --------------------------------------------------------------------------------------

    private void click(int slot, ClickType click) {
        // Control slots are checked first. Any other slot falls through to the slot map, so glass
        // and empty slots end in a null lookup and do nothing.
        SusCommand sus = plugin.getSusCommand();

        if (slot == SLOT_CLOSE) {
            // Closing is deferred because it is requested from inside the click event.
            later(viewer::closeInventory);
            return;
        }
        if (slot == SLOT_REFRESH) {
            render(plugin.getSuspicion().snapshot());
            return;
        }
        if (slot == SLOT_VANISH) {
            // A missing vanish service and a missing permission both get the same refusal message.
            if (plugin.getVanish() == null || !viewer.hasPermission("prisma.vanish")) {
                viewer.sendMessage(color(Lang.t("&cNon hai prisma.vanish.", "&cYou don't have prisma.vanish.")));
                return;
            }
            plugin.getVanish().toggle(viewer);
            render(plugin.getSuspicion().snapshot());
            return;
        }
        // Without a back location, slot 47 falls through to the head lookup, which finds nothing
        // because 47 is not a body slot.
        if (slot == SLOT_BACK && sus != null && sus.hasBack(viewer)) {
            later(() -> {
                viewer.closeInventory();
                sus.back(viewer);
            });
            return;
        }
        if (slot == SLOT_ALERTS) {
            // remove returns false when the uuid was absent, so the uuid is then added: one click
            // toggles the subscription.
            if (!plugin.getAlertViewers().remove(viewer.getUniqueId())) {
                plugin.getAlertViewers().add(viewer.getUniqueId());
            }
            render(plugin.getSuspicion().snapshot());
            return;
        }

        UUID target = slots.get(slot);
        // Head actions all need SusCommand, so without it a head click does nothing.
        if (target == null || sus == null) {
            return;
        }
        // DROP and CONTROL_DROP are Q and Ctrl+Q. This path also works for offline suspects, whose
        // name comes from the offline player lookup.
        if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
            if (!viewer.hasPermission("prisma.punish")) {
                viewer.sendMessage(color(Lang.t("&cServe il permesso prisma.punish.",
                        "&cYou need the prisma.punish permission.")));
                return;
            }
            Player online = Bukkit.getPlayer(target);
            String name = online != null ? online.getName() : Bukkit.getOfflinePlayer(target).getName();
            // An offline player that has no name, or a missing staff service, cancels the
            // punishment menu silently.
            if (name == null || plugin.getStaff() == null) {
                return;
            }
            // The punishment menu is opened on the next tick, so it is not opened from inside this
            // click event.
            later(() -> new PunishMenu(plugin, viewer, null, name).open());
            return;
        }
        // Teleport, info and debug all need the target online.
        Player online = Bukkit.getPlayer(target);
        if (online == null) {
            viewer.sendMessage(color(Lang.t("&7Non e' online.", "&7Not online.")));
            return;
        }
        // The re-render below refreshes the debug state shown in this head's lore.
        if (click.isShiftClick()) {
            // Shift+click alterna il debug dei check sul giocatore.
            PlayerData pd = plugin.getDataManager().get(target);
            if (pd != null) {
                if (pd.getDebugViewers().remove(viewer.getUniqueId())) {
                    viewer.sendMessage(color(Lang.t("&7Debug su &f", "&7Debug on &f") + online.getName()
                            + Lang.t(" &cdisattivato&7.", " &cdisabled&7.")));
                } else {
                    pd.getDebugViewers().add(viewer.getUniqueId());
                    viewer.sendMessage(color(Lang.t("&7Debug su &f", "&7Debug on &f") + online.getName()
                            + Lang.t(" &aattivato&7.", " &aenabled&7.")));
                }
            }
            render(plugin.getSuspicion().snapshot()); // ridisegna con lo stato del debug aggiornato
            return;
        }
        // The click type is read now, because the deferred task runs a tick later and checks that
        // the target is still online before acting.
        boolean info = click.isRightClick();
        later(() -> {
            viewer.closeInventory();
            if (!online.isOnline()) {
                return;
            }
            if (info) {
                sus.info(viewer, online);
            } else {
                sus.teleport(viewer, online);
            }
        });
    }

    /** Esegue l'azione al tick successivo, fuori dall'evento dell'inventario. */
    private void later(Runnable action) {
        // runTask runs the action on the main thread on the next tick.
        Bukkit.getScheduler().runTask(plugin, action);
    }

    // --------------------------------------------------------------------------------------

    /** Listener per click, drag e chiusura del menu. */
    public static final class Events implements Listener {
        /**
         * HIGH priority. Every click in a view whose top inventory is a registered menu is
         * cancelled, including clicks in the player's own inventory, so no item can be moved in or
         * out.
         */
        @EventHandler(priority = EventPriority.HIGH)
        public void onClick(InventoryClickEvent event) {
            if (OPEN.isEmpty()) {
                return;
            }
            SusMenu menu = OPEN.get(event.getView().getTopInventory());
            if (menu == null) {
                return;
            }
            event.setCancelled(true);
            // Only clicks in the top inventory by the menu's viewer are acted on; there the raw
            // slot equals the menu slot number.
            if (event.getClickedInventory() == null
                    || !event.getClickedInventory().equals(event.getView().getTopInventory())
                    || !event.getWhoClicked().getUniqueId().equals(menu.viewer.getUniqueId())) {
                return;
            }
            menu.click(event.getRawSlot(), event.getClick());
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onDrag(InventoryDragEvent event) {
            // Any drag in a view topped by a menu is cancelled as a whole.
            if (!OPEN.isEmpty() && OPEN.containsKey(event.getView().getTopInventory())) {
                event.setCancelled(true);
            }
        }

        /**
         * MONITOR priority, so the entry is dropped only after other handlers have run; removing
         * an inventory that is not registered changes nothing.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onClose(InventoryCloseEvent event) {
            if (!OPEN.isEmpty()) {
                OPEN.remove(event.getInventory());
            }
        }
    }
}
