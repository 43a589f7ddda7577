// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** Hostile mobs. */
public class Monster extends LivingEntity {
    /** A new Monster of the given type at loc. */
    public Monster(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
