// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.damage;

/** The kinds of damage Prisma deals. */
public final class DamageType {
    public static final DamageType CACTUS = new DamageType("cactus");
    public static final DamageType GENERIC = new DamageType("generic");

    private final String key;

    private DamageType(String key) { this.key = key; }

    @Override public String toString() { return "minecraft:" + key; }
}
