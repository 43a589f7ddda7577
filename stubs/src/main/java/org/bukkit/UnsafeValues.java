// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import org.bukkit.entity.Entity;

/** Server internals; here only the entity id counter shared with the entities. */
public class UnsafeValues {
    public int nextEntityId() { return Entity.nextEntityId(); }
}
