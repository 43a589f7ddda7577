// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.inventory;

/** CRAFTING is the top of the view while a player has only their own inventory open. */
public enum InventoryType { CHEST, PLAYER, CRAFTING, CREATIVE }
