// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** A 16x16 column of a world. */
public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    @Override public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return (x * 31 + z) * 31 + world.hashCode(); }
    @Override public String toString() { return "Chunk{" + world.getName() + " " + x + "," + z + "}"; }
}
