// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Subclasses share this handler list, so a listener here sees every kind of damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    /**
     * Unlike Bukkit, there is no setDamage, so listeners cannot change the damage.
     */
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    /** The stand-in applies no armour or effect modifiers: the final damage is the raw one. */
    public double getFinalDamage() { return damage; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * Bukkit's DamageCause has many more values.
     */
    public enum DamageCause { CUSTOM, ENTITY_ATTACK, FALL }
}
