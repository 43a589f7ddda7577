// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Openable;

/**
 * Bukkit's Door also has hinge, facing and power.
 */
public interface Door extends Bisected, Openable {
}
