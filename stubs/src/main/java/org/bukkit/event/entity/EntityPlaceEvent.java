// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity (end crystal, armour stand, boat ...) placed from an item, on a block. */
public class EntityPlaceEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Block block;
    private boolean cancelled;

    /**
     * There is no block face or hand, unlike Bukkit's getBlockFace and getHand.
     */
    public EntityPlaceEvent(Entity entity, Player player, Block block) {
        super(entity);
        this.player = player;
        this.block = block;
    }

    /** Null when no player placed it. */
    public Player getPlayer() { return player; }
    /** The block the entity was placed on. */
    public Block getBlock() { return block; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
