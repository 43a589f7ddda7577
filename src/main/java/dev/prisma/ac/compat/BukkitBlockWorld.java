/*
 * Adapts one Bukkit world to the platform-neutral BlockWorld interface, so callers get plain ints,
 * strings and double arrays instead of Bukkit types. Each query reads the live world when it is
 * called, and nothing is cached. The static helpers convert between Bukkit blocks and [x, y, z]
 * arrays.
 */
package dev.prisma.ac.compat;

import dev.prisma.ac.platform.BlockWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Thin proxy: a {@link BlockWorld} implementation over a Bukkit world. */
public final class BukkitBlockWorld implements BlockWorld {
    /**
     * Every instance method dereferences this directly, so an instance must be built over a real
     * world.
     */
    private final World world;

    public BukkitBlockWorld(World world) {
        this.world = world;
    }

    public World world() {
        return world;
    }

    /** The block at {@code [x, y, z]}, or null when the world or coordinates are missing. */
    public static Block blockAt(World world, int[] at) {
        return (world == null || at == null) ? null : world.getBlockAt(at[0], at[1], at[2]);
    }
    /**
     * Inverse of blockAt: packs a block's integer coordinates as [x, y, z], or returns null for a
     * null block.
     */
    public static int[] coords(Block block) {
        return block == null ? null : new int[] {block.getX(), block.getY(), block.getZ()};
    }

    @Override public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ);
    }
    @Override public boolean isSolid(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // Solidity is taken as the inverse of Bukkit's passable flag.
        return !block.isPassable();
    }
    @Override public String blockName(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType().name();
    }
    @Override public List<double[]> collisionBoxes(int x, int y, int z) {
        // The boxes of a collision shape are relative to the block origin; an empty shape yields
        // an immutable empty list.
        Collection<BoundingBox> parts = world.getBlockAt(x, y, z).getCollisionShape().getBoundingBoxes();
        if (parts.isEmpty()) return Collections.emptyList();
        List<double[]> out = new ArrayList<>(parts.size());
        for (BoundingBox p : parts) {
            // Shifts each part into world space as [minX, minY, minZ, maxX, maxY, maxZ]; a bottom
            // slab at (10, 64, -3) with a part spanning 0..1, 0..0.5, 0..1 becomes [10, 64, -3,
            // 11, 64.5, -2].
            out.add(new double[] {x + p.getMinX(), y + p.getMinY(), z + p.getMinZ(),
                                  x + p.getMaxX(), y + p.getMaxY(), z + p.getMaxZ()});
        }
        return out;
    }
    /** Hit as {@code [x, y, z, blockX, blockY, blockZ]}, or null when nothing was hit. */
    @Override public double[] rayTrace(double x, double y, double z, double dx, double dy, double dz,
                                       double distance, boolean collision) {
        // Fluids are never hit, and the collision flag is passed as Bukkit's
        // ignore-passable-blocks argument, so true skips passable blocks.
        RayTraceResult hit = world.rayTraceBlocks(new Location(world, x, y, z),
                new Vector(dx, dy, dz), distance, FluidCollisionMode.NEVER, collision);
        if (hit == null || hit.getHitPosition() == null) return null;
        Vector at = hit.getHitPosition();
        Block block = hit.getHitBlock();
        // A result with no hit block is treated like a miss, so a returned array always has all
        // six slots filled.
        if (block == null) return null;
        return new double[] {at.getX(), at.getY(), at.getZ(),
                             block.getX(), block.getY(), block.getZ()};
    }
    @Override
    public boolean isWaterlogged(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // Any liquid block, lava included, counts as waterlogged here; other blocks must support
        // waterlogging and report it.
        if (block.isLiquid()) return true;
        BlockData data = block.getBlockData();
        return data instanceof Waterlogged w && w.isWaterlogged();
    }
    @Override
    public boolean collides(double[] box) {
        // The array is [minX, minY, minZ, maxX, maxY, maxZ], and Compat.blockCollisions scans
        // terrain only, so entities such as boats never count.
        return Compat.blockCollisions(world, new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]));
    }
}
