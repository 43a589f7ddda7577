// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A fishing bobber, shot by its angler. */
public class FishHook extends Entity implements Projectile {
    /** A new FishHook of the given type at loc. */
    public FishHook(EntityType type, org.bukkit.Location loc) { super(type, loc); }

    private org.bukkit.projectiles.ProjectileSource shooter;

    @Override public org.bukkit.projectiles.ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(org.bukkit.projectiles.ProjectileSource shooter) { this.shooter = shooter; }
}
