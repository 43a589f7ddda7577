// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;

/**
 * An item's display name, lore, flags, unbreakable and glider flags, and damage. Every kind of meta
 * carries damage, as in the game: each concrete kind implements Damageable.
 */
public abstract class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Boolean glintOverride;
    private int damage;
    private Integer maxDamage;
    private boolean glider;

    /** A fresh meta of the kind the material carries. */
    public static ItemMeta forMaterial(Material type) {
        // Every material gets a meta here, air included; Bukkit's item factory gives null for air
        // instead.
        if (type == Material.PLAYER_HEAD) return new SkullMeta();
        if (type == Material.FIREWORK_ROCKET) return new FireworkMeta();
        Basic meta = new Basic();
        meta.setGlider(type == Material.ELYTRA);
        return meta;
    }

    /** The meta of items with no special kind. */
    static final class Basic extends ItemMeta implements Damageable {
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    /**
     * The override is only stored and compared in equals; Paper also offers
     * hasEnchantmentGlintOverride and getEnchantmentGlintOverride, which this stub lacks.
     */
    public void setEnchantmentGlintOverride(Boolean glint) { glintOverride = glint; }
    /** Whether wearing it lets one glide (the glider component; elytras have it). */
    public boolean isGlider() { return glider; }
    public void setGlider(boolean glider) { this.glider = glider; }

    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }
    public boolean hasMaxDamage() { return maxDamage != null; }
    public int getMaxDamage() {
        if (maxDamage == null) throw new IllegalStateException("No max damage set");
        return maxDamage;
    }
    public void setMaxDamage(Integer max) { maxDamage = max; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.flags.equals(flags) && m.unbreakable == unbreakable
                && Objects.equals(m.glintOverride, glintOverride) && m.glider == glider && m.damage == damage && Objects.equals(m.maxDamage, maxDamage);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, flags, unbreakable, damage); }
    @Override public String toString() { return "name=" + displayName + ", lore=" + lore; }
}
