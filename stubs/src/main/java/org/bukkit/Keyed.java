// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
