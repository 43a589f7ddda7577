// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.persistence;

/** How a value is stored (primitive type) and handed out (complex type). */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /** A type stored as itself. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        private Primitive(Class<T> type) { this.type = type; }

        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
    }
}
