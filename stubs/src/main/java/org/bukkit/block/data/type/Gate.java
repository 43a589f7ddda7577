// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Openable;

/** A fence gate. */
public interface Gate extends Openable {
}
