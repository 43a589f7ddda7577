// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Listeners of this class are served through EntityDamageEvent's handler list. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;
    private final boolean critical;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage,
                                     boolean critical) {
        super(damagee, cause, damage);
        this.damager = damager;
        this.critical = critical;
    }

    public Entity getDamager() { return damager; }
    public boolean isCritical() { return critical; }
}
