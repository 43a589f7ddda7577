// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** Passive animals; they can be leashed. */
public class Animals extends LivingEntity {
    /** A new Animals of the given type at loc. */
    public Animals(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
