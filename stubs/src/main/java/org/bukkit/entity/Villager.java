// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A villager. */
public class Villager extends LivingEntity {
    /** A new Villager of the given type at loc. */
    public Villager(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
