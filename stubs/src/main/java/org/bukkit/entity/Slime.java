// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A slime; its box grows with its size (1, 2, 4 ...). */
public class Slime extends LivingEntity {
    /** A new Slime of the given type at loc. */
    public Slime(EntityType type, org.bukkit.Location loc) { super(type, loc); }

    private int size = 1;

    public int getSize() { return size; }
    /**
     * Only the lower bound is kept; the server also caps the size at 127.
     */
    public void setSize(int size) { this.size = Math.max(1, size); }
    @Override public double getWidth() { return super.getWidth() * size; }
    @Override public double getHeight() { return super.getHeight() * size; }
}
