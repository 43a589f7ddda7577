// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/**
 * Unlike Bukkit's Projectile, this one does not extend Entity.
 */
public interface Projectile {
    ProjectileSource getShooter();
    void setShooter(ProjectileSource shooter);
}
