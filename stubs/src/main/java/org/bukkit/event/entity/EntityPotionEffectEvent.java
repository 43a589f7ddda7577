// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An effect added (old null), changed or removed (new null) on an entity. */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final boolean override;
    private boolean cancelled;

    /**
     * Unlike Bukkit, there is no action or cause, so listeners can tell an add, change or removal
     * apart only by which effect is null.
     */
    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect,
                                   boolean override) {
        super(livingEntity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.override = override;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    /** Whether the new effect replaces the old one. */
    public boolean isOverride() { return override; }

    public PotionEffectType getModifiedType() {
        return (newEffect != null ? newEffect : oldEffect).getType();
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
