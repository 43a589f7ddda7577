// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A pig: saddle and carrot-on-a-stick boosts. */
public class Pig extends SteeredAnimal {
    /** A new Pig of the given type at loc. */
    public Pig(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
