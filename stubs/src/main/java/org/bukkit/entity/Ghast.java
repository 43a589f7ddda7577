// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A ghast. */
public class Ghast extends LivingEntity {
    /** A new Ghast of the given type at loc. */
    public Ghast(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
