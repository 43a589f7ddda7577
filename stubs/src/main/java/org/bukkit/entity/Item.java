// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A dropped item stack. */
public class Item extends Entity {
    /** A new Item of the given type at loc. */
    public Item(EntityType type, org.bukkit.Location loc) { super(type, loc); }

    private org.bukkit.inventory.ItemStack stack = new org.bukkit.inventory.ItemStack(org.bukkit.Material.STONE);

    public org.bukkit.inventory.ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(org.bukkit.inventory.ItemStack stack) { this.stack = stack.clone(); }
}
