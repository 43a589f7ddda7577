// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** An experience orb. */
public class ExperienceOrb extends Entity {
    /** A new ExperienceOrb of the given type at loc. */
    public ExperienceOrb(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
