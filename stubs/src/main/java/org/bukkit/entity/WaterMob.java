// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** Water mobs (squids, fish). Prisma only tests for it. */
public interface WaterMob {
}
