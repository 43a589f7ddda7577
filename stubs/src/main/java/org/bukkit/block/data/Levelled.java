// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data;

/** A fluid's level: 0 a source, 1-7 flowing, 8+ falling. */
public interface Levelled extends BlockData {
    int getLevel();
    void setLevel(int level);
    int getMaximumLevel();
}
