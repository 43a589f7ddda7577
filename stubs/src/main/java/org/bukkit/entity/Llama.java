// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A llama (cannot be steered). */
public class Llama extends AbstractHorse {
    /** A new llama of the given type at loc. */
    public Llama(EntityType type, org.bukkit.Location loc) { super(type, loc); }
}
