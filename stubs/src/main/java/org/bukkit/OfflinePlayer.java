// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.util.UUID;

/** A player the server knows, online or not. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
