// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first; MONITOR only observes. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
