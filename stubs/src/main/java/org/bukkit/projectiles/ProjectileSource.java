// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.projectiles;

/** What can shoot a projectile (living entities here). */
public interface ProjectileSource {
}
