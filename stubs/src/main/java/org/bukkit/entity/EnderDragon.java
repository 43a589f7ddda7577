// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** The ender dragon. */
public class EnderDragon extends LivingEntity {
    /** A new EnderDragon of the given type at loc. */
    public EnderDragon(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
