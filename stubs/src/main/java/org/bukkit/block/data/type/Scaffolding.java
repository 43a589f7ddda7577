// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

/** Distance: steps to the nearest supported scaffolding (0 = standing on ground); bottom: unsupported below. */
public interface Scaffolding extends Waterlogged {
    boolean isBottom();
    void setBottom(boolean bottom);
    int getDistance();
    void setDistance(int distance);
}
