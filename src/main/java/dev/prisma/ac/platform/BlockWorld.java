package dev.prisma.ac.platform;

import java.util.List;

/**
 * Per-player view of the server's world used by physics-sensitive checks.
 */
public interface BlockWorld {

    /**
     * Whether the chunk at {@code (chunkX, chunkZ)} is loaded and readable.
     */
    boolean isChunkLoaded(int chunkX, int chunkZ);

    /** True if the block at the world coordinates is solid. */
    boolean isSolid(int x, int y, int z);

    /** Name of the block at the world coordinates. */
    String blockName(int x, int y, int z);

    /** Collision sub-boxes {minX,minY,minZ,maxX,maxY,maxZ} for the block (world coords). */
    List<double[]> collisionBoxes(int x, int y, int z);

    /**
     * Traces a ray from the origin along the direction up to {@code maxDistance}.
     */
    double[] rayTrace(double originX, double originY, double originZ,
                      double directionX, double directionY, double directionZ,
                      double maxDistance, boolean fluidsAsSolid);

    /** True when the block is waterlogged. */
    default boolean isWaterlogged(int x, int y, int z) {
        // By default no block is waterlogged; a platform that can report waterlogging must
        // override this.
        return false;
    }

    /**
     * Whether an AABB overlaps any block's collision box. {@code box} =
     * {minX,minY,minZ,maxX,maxY,maxZ}. An unloaded chunk in the swept columns counts
     * as a collision.
     *
     * <p>The scan starts one block below {@code floor(minY)} so that blocks whose
     * collision shape reaches above their own cell are taken into account.
     */
    default boolean collides(double[] b) {
        int x0 = (int) Math.floor(b[0]), x1 = (int) Math.floor(b[3]);
        // The scan starts one row lower so that a block whose collision shape rises into the box's
        // lowest row is still examined. The exact overlap test below still decides whether it
        // hits.
        int y0 = (int) Math.floor(b[1]) - 1, y1 = (int) Math.floor(b[4]);
        int z0 = (int) Math.floor(b[2]), z1 = (int) Math.floor(b[5]);
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                // The arithmetic shift maps negative coordinates correctly, so block -1 falls in
                // chunk -1 and not chunk 0. An unloaded column is reported as a collision.
                if (!isChunkLoaded(bx >> 4, bz >> 4)) {
                    return true;
                }
                for (int by = y0; by <= y1; by++) {
                    for (double[] p : collisionBoxes(bx, by, bz)) {
                        // The comparisons are strict, so boxes that only share a face do not
                        // overlap.
                        if (p[0] < b[3] && p[3] > b[0]
                                && p[1] < b[4] && p[4] > b[1]
                                && p[2] < b[5] && p[5] > b[2]) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
