// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A display entity (item, block or text). */
public class Display extends Entity {
    /** A new Display of the given type at loc. */
    public Display(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
