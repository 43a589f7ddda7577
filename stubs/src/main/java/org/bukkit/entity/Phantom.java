// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A phantom. */
public class Phantom extends LivingEntity {
    /** A new Phantom of the given type at loc. */
    public Phantom(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
