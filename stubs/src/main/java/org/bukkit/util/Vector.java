// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.util;

/** A mutable 3D vector. */
public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public Vector normalize() {
        double l = length();
        // A zero vector stays zero here; Bukkit divides by the zero length and gives NaN
        // components.
        return l == 0 ? this : multiply(1.0 / l);
    }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof Vector v && Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }
    @Override public int hashCode() {
        return Double.hashCode(Math.round(x * 1e6)) * 31 * 31 + Double.hashCode(Math.round(y * 1e6)) * 31 + Double.hashCode(Math.round(z * 1e6));
    }
    @Override public String toString() { return x + "," + y + "," + z; }
}
