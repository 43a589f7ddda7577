// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
