// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();
    void setTamed(boolean tamed);
    AnimalTamer getOwner();
    /** Also marks it tamed (or, with null, untamed). */
    void setOwner(AnimalTamer owner);
}
