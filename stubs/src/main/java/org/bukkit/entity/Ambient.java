// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** Ambient mobs (bats). Prisma only tests for it. */
public interface Ambient {
}
