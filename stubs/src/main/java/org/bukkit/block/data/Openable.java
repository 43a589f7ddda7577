// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}
