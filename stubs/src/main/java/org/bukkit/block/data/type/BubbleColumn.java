// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data.type;

/** Drag: over magma it pulls down; otherwise (over soul sand) it pushes up. */
public interface BubbleColumn extends org.bukkit.block.data.BlockData {
    boolean isDrag();
    void setDrag(boolean drag);
}
