// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** Whether a ray trace stops at fluids: never, at source blocks only, or always. */
public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
