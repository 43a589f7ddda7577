// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Numbered slots holding item stacks, with a holder, title and type. */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    /** A chest-like inventory of size slots (Bukkit.createInventory uses this). */
    public Inventory(InventoryHolder holder, int size, String title) { this(holder, InventoryType.CHEST, size, title); }
    /**
     * No size is checked here, unlike Bukkit.createInventory, which requires a chest size that is
     * a multiple of 9 from 9 to 54.
     */
    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    /** The humans that have it open (live list, kept by HumanEntity#openInventory/closeInventory). */
    public List<HumanEntity> getViewers() { return viewers; }

    public ItemStack getItem(int slot) { return items[slot]; }
    /** Air or an empty stack empties the slot. */
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }
    public void clear() { java.util.Arrays.fill(items, null); }
    public void clear(int slot) { items[slot] = null; }
}
