// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

/** A horse's inventory: slot 0 is the saddle. */
public class AbstractHorseInventory extends Inventory {
    /** The inventory of a horse-like mount with size slots (at least 1). */
    public AbstractHorseInventory(InventoryHolder holder, int size) { super(holder, org.bukkit.event.inventory.InventoryType.CHEST, size, "Horse"); }

    public ItemStack getSaddle() { return getItem(0); }
    public void setSaddle(ItemStack saddle) { setItem(0, saddle); }
}
