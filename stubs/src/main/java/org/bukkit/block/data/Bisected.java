// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data;

/** A block with a top and a bottom half (doors, trapdoors). */
public interface Bisected extends BlockData {
    Half getHalf();
    void setHalf(Half half);

    enum Half { TOP, BOTTOM }
}
