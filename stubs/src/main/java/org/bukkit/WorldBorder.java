// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** A square border around a centre. */
public class WorldBorder {
    private volatile double centerX, centerZ;
    private volatile double size = 59_999_968;

    public void setSize(double size) { this.size = size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }

    public boolean isInside(Location location) {
        double half = size / 2;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
