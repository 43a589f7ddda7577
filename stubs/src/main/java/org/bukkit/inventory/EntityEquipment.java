// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

/** What a living entity wears and holds, by slot; a player's reads and writes its inventory. */
public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final PlayerInventory inventory;

    /** Equipment of a mob (inventory null) or of a player backed by its inventory. */
    public EntityEquipment(PlayerInventory inventory) { this.inventory = inventory; }

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item;
        if (inventory == null) item = items.get(slot);
        else {
            int i = inventory.slotOf(slot);
            if (i < 0) throw new IllegalArgumentException("A player has no " + slot + " slot");
            item = inventory.getItem(i);
        }
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory == null) {
            if (item == null || item.isEmpty()) items.remove(slot); else items.put(slot, item);
        } else {
            int i = inventory.slotOf(slot);
            if (i < 0) throw new IllegalArgumentException("A player has no " + slot + " slot");
            inventory.setItem(i, item);
        }
    }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    public void clear() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (inventory == null || inventory.slotOf(slot) >= 0) setItem(slot, null);
        }
    }
}
