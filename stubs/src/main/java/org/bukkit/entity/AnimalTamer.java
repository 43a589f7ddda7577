// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
