// Stand-in for WorldEdit (see README): the location WorldGuard's region query takes.
package com.sk89q.worldedit.util;

public final class Location {
    /**
     * The world is held as a name here; WorldEdit's Location holds an Extent.
     */
    private final String world;
    private final double x, y, z;

    public Location(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
