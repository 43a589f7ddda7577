// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** Which blocks count for the highest block of a column. */
public enum HeightMap { MOTION_BLOCKING, WORLD_SURFACE }
