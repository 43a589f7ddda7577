// Stand-in for the Paper API (see README): only what Prisma calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A gliding player boosting with a firework rocket. */
public class PlayerElytraBoostEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Firework firework;
    private boolean cancelled;

    public PlayerElytraBoostEvent(Player player, Firework firework) {
        super(player);
        this.firework = firework;
    }

    public Firework getFirework() { return firework; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
