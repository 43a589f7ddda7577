// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.block;

import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston (the event's block) moving blocks one step towards its direction. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = Collections.unmodifiableList(blocks);
        this.direction = direction;
    }

    /** The moved blocks, as they were before the move. */
    public List<Block> getBlocks() { return blocks; }
    /**
     * There is no isSticky, unlike Bukkit, so sticky and plain pistons look alike here.
     */
    public BlockFace getDirection() { return direction; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
