// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A step of fishing with a rod: casting, a bite, a catch, reeling in. */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity caught;
    private final FishHook hook;
    private final State state;
    private boolean cancelled;

    public PlayerFishEvent(Player player, Entity caught, FishHook hook, State state) {
        super(player);
        this.caught = caught;
        this.hook = hook;
        this.state = state;
    }

    /** The caught item or entity; null when nothing was caught. */
    public Entity getCaught() { return caught; }
    public FishHook getHook() { return hook; }
    public State getState() { return state; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * Lacks Bukkit's CAUGHT_ENTITY and IN_GROUND states, so a hooked entity or a bobber stuck in a
     * block has no state here.
     */
    public enum State {
        /** The rod was cast. */
        FISHING,
        /** A fish was reeled in. */
        CAUGHT_FISH,
        /** The rod was reeled in too late or too early: nothing caught. */
        FAILED_ATTEMPT,
        /** The rod was reeled in with nothing on it. */
        REEL_IN,
        /** A fish bit: the bobber dips. */
        BITE,
        /** A fish was lured to the bobber and is swimming towards it. */
        LURED
    }
}
