// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory.meta;

/** A rocket's meta: its flight power (0-127). */
public class FireworkMeta extends ItemMeta implements Damageable {
    private int power = 1;

    public int getPower() { return power; }
    public void setPower(int power) {
        if (power < 0 || power > 127) throw new IllegalArgumentException("Power must be 0-127");
        this.power = power;
    }

    @Override public boolean equals(Object o) { return super.equals(o) && ((FireworkMeta) o).power == power; }
    @Override public int hashCode() { return super.hashCode() * 31 + power; }
}
