// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** Raid mobs (pillagers ...). Prisma only tests for it. */
public interface Raider {
}
