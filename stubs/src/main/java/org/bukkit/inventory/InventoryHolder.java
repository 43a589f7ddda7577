// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
