// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** An end crystal. */
public class EnderCrystal extends Entity {
    /** A new EnderCrystal of the given type at loc. */
    public EnderCrystal(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
