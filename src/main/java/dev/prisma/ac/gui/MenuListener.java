/*
 * Routes inventory events to the Menu that owns the top inventory of the open view. Clicks and
 * drags are cancelled whenever Menu.find returns a menu for that inventory, and only clicks that
 * land inside it are passed to Menu.handle. Close events always go to Menu.closed, at MONITOR
 * priority so every other listener sees the close first.
 */
package dev.prisma.ac.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Porta click, drag e chiusure degli inventari ai {@link Menu}. Sta in questo package perche'
 * find, handle e closed di Menu non sono pubblici.
 */
public final class MenuListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // A null result leaves the event untouched for other listeners and for vanilla behaviour.
        Menu menu = Menu.find(top);
        if (menu == null) {
            return;
        }
        // Every click is cancelled while a menu is on top, bottom-inventory and shift clicks
        // included, so no item can move into or out of the menu.
        event.setCancelled(true);
        // Only clicks on the menu itself reach its actions; handle() filters the click types and
        // runs the action on the next tick.
        if (event.getClickedInventory() != null && event.getClickedInventory().equals(top)) {
            // The raw slot numbers the top inventory from zero, so it lines up with the menu's own
            // slot indices.
            menu.handle(event.getRawSlot(), event.getClick());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        // A drag can spread over both inventories, so any drag while a menu is on top is refused.
        if (Menu.find(event.getView().getTopInventory()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // No menu lookup happens here, so Menu.closed receives every closing inventory, menu or
        // not.
        Menu.closed(event.getInventory());
    }
}
