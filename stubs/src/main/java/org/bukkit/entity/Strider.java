// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A strider: saddle and warped-fungus-on-a-stick boosts. */
public class Strider extends SteeredAnimal {
    /** A new Strider of the given type at loc. */
    public Strider(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
