// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block;

import org.bukkit.Location;

/** The state of a block with a block entity (chest, sign, spawner ...). */
public interface TileState {
    /**
     * Unlike Bukkit's TileState, this does not extend BlockState.
     */
    Location getLocation();
    org.bukkit.Material getType();
    org.bukkit.block.data.BlockData getBlockData();
}
