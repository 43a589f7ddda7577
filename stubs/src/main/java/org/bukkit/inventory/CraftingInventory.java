// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Slot 0 is the result, the rest the crafting grid (2x2 in a player's own view). */
public class CraftingInventory extends Inventory {
    /** A crafting inventory with a grid of gridSize slots. */
    public CraftingInventory(InventoryHolder holder, int gridSize) { super(holder, InventoryType.CRAFTING, gridSize + 1, "Crafting"); }

    public ItemStack getResult() { return getItem(0); }
    public ItemStack[] getMatrix() { return java.util.Arrays.copyOfRange(getContents(), 1, getSize()); }
}
