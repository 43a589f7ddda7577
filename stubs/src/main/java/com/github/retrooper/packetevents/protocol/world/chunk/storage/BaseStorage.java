// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk.storage;

/** Palette ids of a section, by index (y << 8 | z << 4 | x for blocks). */
public interface BaseStorage {
    int get(int index);

    void set(int index, int value);

    long[] getData();

    int getBitsPerEntry();

    int getSize();
}
