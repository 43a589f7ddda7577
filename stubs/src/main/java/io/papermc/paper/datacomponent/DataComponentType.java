// Stand-in for the Paper API (see README): only what Prisma calls.
package io.papermc.paper.datacomponent;

/** A kind of item data component; Prisma reads the valued ones through ItemStack#getData by reflection. */
public interface DataComponentType {

    /** A component that carries a value of type T. */
    interface Valued<T> extends DataComponentType {
    }
}
