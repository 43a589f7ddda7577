// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** What a player has open: a top inventory over their own; raw slots count through the top, then the bottom. */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    /** A view of top over the player's own inventory (bottom). */
    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public String getTitle() { return top.getTitle(); }

    /**
     * Bottom slots use a plain offset here; Bukkit maps raw bottom slots so the hotbar (player
     * slots 0-8) follows the 27 main slots.
     */
    public ItemStack getItem(int rawSlot) {
        if (rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : bottom.getItem(rawSlot - top.getSize());
    }
    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) top.setItem(rawSlot, item); else bottom.setItem(rawSlot - top.getSize(), item);
    }
}
