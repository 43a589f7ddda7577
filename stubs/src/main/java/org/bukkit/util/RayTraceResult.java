// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.util;

import org.bukkit.block.Block;

/** Where a ray hit, and the block it hit (null for a bare box hit). */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;

    /**
     * Bukkit's RayTraceResult has no constructor of just a position and block, and it also holds a
     * hit face and entity.
     */
    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
}
