// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** 0-8 hotbar, 9-35 storage, 36-39 boots/leggings/chestplate/helmet, 40 off hand; plus the held hotbar slot. */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    /** The inventory of a player (or other human). */
    public PlayerInventory(HumanEntity holder) { super(holder, InventoryType.PLAYER, 41, "Inventory"); }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    public int getHeldItemSlot() { return heldItemSlot; }
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack getBoots() { return getItem(36); }
    public ItemStack getLeggings() { return getItem(37); }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setBoots(ItemStack item) { setItem(36, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
    /** Boots, leggings, chestplate, helmet; null where empty. */
    public ItemStack[] getArmorContents() { return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()}; }

    /** The slot an equipment slot maps to, -1 for slots a player lacks. */
    public int slotOf(EquipmentSlot slot) {
        // The public PlayerInventory has no such method; it reads and writes by EquipmentSlot
        // through getItem and setItem instead.
        return switch (slot) {
            case HAND -> heldItemSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item; }
}
