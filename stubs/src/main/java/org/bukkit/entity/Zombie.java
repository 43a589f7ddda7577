// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A zombie, adult unless made a baby. */
public class Zombie extends Monster {
    /** A new Zombie of the given type at loc. */
    public Zombie(EntityType type, org.bukkit.Location loc) { super(type, loc); }

    private boolean adult = true;

    public boolean isAdult() { return adult; }
    public void setAdult() { adult = true; }
    public void setBaby() { adult = false; }
    @Override public double getHeight() { return adult ? super.getHeight() : super.getHeight() / 2; }
    @Override public double getWidth() { return adult ? super.getWidth() : super.getWidth() / 2; }
}
