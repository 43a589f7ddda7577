// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.util;

/** An axis-aligned box, mutable like the real one. */
public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox() { }
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) { resize(x1, y1, z1, x2, y2, z2); }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }
    public double getVolume() { return getWidthX() * getHeight() * (maxZ - minZ); }

    public BoundingBox shift(double x, double y, double z) {
        return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }
    public BoundingBox expand(double x, double y, double z) {
        // Bukkit shrinks a box no further than its centre on negative amounts; here resize swaps
        // crossed bounds, so a 0..2 box expanded by -3 becomes -1..3 rather than 1..1.
        return resize(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }
    public BoundingBox expand(double d) { return expand(d, d, d); }
    public BoundingBox union(BoundingBox o) {
        return resize(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    /** Strict overlap: boxes that only touch do not overlap. */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Slab test of a ray against this box; null when missed within maxDistance. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        Vector d = direction.clone().normalize();
        double[] o = {start.getX(), start.getY(), start.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double tMin = 0, tMax = maxDistance;
        for (int i = 0; i < 3; i++) {
            if (v[i] == 0) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - o[i]) / v[i], t2 = (hi[i] - o[i]) / v[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return null;
        }
        // Bukkit's result also names the face of the box that was hit; this one carries no face.
        return new RayTraceResult(new Vector(o[0] + v[0] * tMin, o[1] + v[1] * tMin, o[2] + v[2] * tMin), null);
    }

    @Override public BoundingBox clone() {
        try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && minX == b.minX && minY == b.minY && minZ == b.minZ
                && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
