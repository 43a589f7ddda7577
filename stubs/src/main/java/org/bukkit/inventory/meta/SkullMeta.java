// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

/** A head's meta: whose head it is. */
public class SkullMeta extends ItemMeta implements Damageable {
    private OfflinePlayer owner;

    public OfflinePlayer getOwningPlayer() { return owner; }
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((SkullMeta) o).owner, owner); }
    @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(owner); }
}
