// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** A mount steered with an item on a stick (pig, strider); boost ticks count a stick boost. */
public interface Steerable {
    java.util.UUID getUniqueId();
    boolean hasSaddle();
    void setSaddle(boolean saddled);
    int getBoostTicks();
    void setBoostTicks(int ticks);
    int getCurrentBoostTicks();
    void setCurrentBoostTicks(int ticks);
}
