// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A click with a hand. Block use and item use are decided apart; the event counts as cancelled
 * while block use is denied, so a click in the air starts out cancelled.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace clickedFace;
    private final EquipmentSlot hand;
    private final Vector clickedPosition;
    private Result useClickedBlock;
    private Result useItemInHand;

    /** clickedPosition is relative to the clicked block's origin corner; null without a block. */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock,
                               BlockFace clickedFace, EquipmentSlot hand, Vector clickedPosition) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.clickedFace = clickedFace;
        this.hand = hand;
        this.clickedPosition = clickedPosition;
        this.useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
        this.useItemInHand = item == null ? Result.DENY : Result.DEFAULT;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    /** The clicked side of the block. */
    public BlockFace getBlockFace() { return clickedFace; }
    public EquipmentSlot getHand() { return hand; }
    public Vector getClickedPosition() { return clickedPosition; }

    public Location getInteractionPoint() {
        return clickedBlock == null || clickedPosition == null ? null
                : clickedBlock.getLocation().add(clickedPosition);
    }

    public Result useInteractedBlock() { return useClickedBlock; }
    public Result useItemInHand() { return useItemInHand; }
    public void setUseInteractedBlock(Result use) { this.useClickedBlock = use; }
    public void setUseItemInHand(Result use) { this.useItemInHand = use; }

    @Override public boolean isCancelled() { return useClickedBlock == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock);
        setUseItemInHand(cancel ? Result.DENY : useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
