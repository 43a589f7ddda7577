// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** Hung on a block face (item frames, paintings). Prisma only tests for it. */
public interface Hanging {
}
