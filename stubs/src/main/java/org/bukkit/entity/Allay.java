// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** An allay. */
public class Allay extends LivingEntity {
    /** A new Allay of the given type at loc. */
    public Allay(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
