// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data.type;

public interface RespawnAnchor extends org.bukkit.block.data.BlockData {
    int getCharges();
    void setCharges(int charges);
    int getMaximumCharges();
}
