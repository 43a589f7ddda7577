// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The enchantments Prisma reads, keyed in the minecraft namespace. */
public final class Enchantment implements Keyed {
    public static final Enchantment RIPTIDE = new Enchantment("riptide");
    public static final Enchantment LUNGE = new Enchantment("lunge");
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed");
    public static final Enchantment KNOCKBACK = new Enchantment("knockback");
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider");
    public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak");

    private final NamespacedKey key;

    /** Also for the stand-in server, e.g. a non-vanilla enchantment. */
    public Enchantment(NamespacedKey key) { this.key = key; }
    private Enchantment(String key) { this(NamespacedKey.minecraft(key)); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof Enchantment e && e.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return key.toString(); }
}
