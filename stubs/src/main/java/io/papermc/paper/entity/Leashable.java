// Stand-in for the Paper API (see README): only what Prisma calls.
package io.papermc.paper.entity;

/** An entity that can be held on a lead. */
public interface Leashable {
    boolean isLeashed();
}
