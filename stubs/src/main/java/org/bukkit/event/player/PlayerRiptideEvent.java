// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class PlayerRiptideEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack item;
    private final Vector velocity;

    public PlayerRiptideEvent(Player who, ItemStack item, Vector velocity) {
        super(who);
        this.item = item;
        this.velocity = velocity;
    }

    /** The trident used. */
    public ItemStack getItem() { return item; }
    /** The launch velocity given to the player. */
    public Vector getVelocity() { return velocity; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
