// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory.meta;

/** The damage an item has taken, and an optional own maximum. */
public interface Damageable {
    int getDamage();
    void setDamage(int damage);
    boolean hasMaxDamage();
    int getMaxDamage();
    void setMaxDamage(Integer max);
}
