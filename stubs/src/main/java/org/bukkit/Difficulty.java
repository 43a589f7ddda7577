// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
