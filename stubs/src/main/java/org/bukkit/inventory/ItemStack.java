// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import io.papermc.paper.datacomponent.DataComponentType;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount, enchantments, meta and data components. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    /**
     * Kept apart from meta here; in Bukkit enchantments live in the item meta, so getItemMeta and
     * setItemMeta carry them too.
     */
    private Map<Enchantment, Integer> enchantments = new HashMap<>();
    private Map<DataComponentType, Object> components = new HashMap<>();
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; meta = null; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type == null || type.isAir() || amount <= 0; }

    public Map<Enchantment, Integer> getEnchantments() { return new HashMap<>(enchantments); }
    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    /** Level 0 or less removes it. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        if (level > 0) enchantments.put(enchantment, level); else enchantments.remove(enchantment);
    }

    /** The component's value, or null if the stack does not carry it. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) { return (T) components.get(type); }
    /** Sets (or with null removes) a component value. */
    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        if (value == null) components.remove(type); else components.put(type, value);
    }

    /** A copy of the meta (null for air); changes stick through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) return null;
        return meta != null ? meta.clone() : ItemMeta.forMaterial(type);
    }
    public boolean hasItemMeta() { return meta != null && !meta.equals(ItemMeta.forMaterial(type)); }
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always true here; Bukkit returns false when the meta does not suit the stack's material.
        return true;
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.enchantments = new HashMap<>(enchantments);
            copy.components = new HashMap<>(components);
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    /** Same type, enchantments, components and meta; the amount may differ. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && o.enchantments.equals(enchantments) && o.components.equals(components)
                && java.util.Objects.equals(getItemMeta(), o.getItemMeta());
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return java.util.Objects.hash(type, amount, enchantments); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
