// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** Golems. Prisma only tests for it. */
public interface Golem {
}
