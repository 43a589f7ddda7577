// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** An armour stand; a marker has no box. */
public class ArmorStand extends LivingEntity {
    /** A new ArmorStand of the given type at loc. */
    public ArmorStand(EntityType type, org.bukkit.Location loc) { super(type, loc); }

    private boolean marker;

    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    @Override public org.bukkit.util.BoundingBox getBoundingBox() {
        return marker ? new org.bukkit.util.BoundingBox(getX(), getY(), getZ(), getX(), getY(), getZ()) : super.getBoundingBox();
    }
}
