// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** A firework rocket; it flies 10 * (1 + power) ticks, then detonates. */
public class Firework extends Entity implements Projectile {
    private ProjectileSource shooter;
    /**
     * The flight is exactly 10 * (1 + power) ticks, with no random extra ticks such as vanilla
     * adds on top.
     */
    private int lifetime = 20;

    /** A new rocket of the given type at loc (power 1). */
    public Firework(EntityType type, Location loc) { super(type, loc); }

    /** Flight length from the rocket's power. */
    public void setPower(int power) { lifetime = 10 * (1 + power); }
    public int getTicksToDetonate() { return Math.max(0, lifetime - getTicksLived()); }

    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
