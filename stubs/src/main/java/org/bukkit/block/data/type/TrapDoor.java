// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;

/**
 * Bukkit's TrapDoor also has facing and power.
 */
public interface TrapDoor extends Bisected, Openable, Waterlogged {
}
