// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

/** A 16x16x16 chunk section of global block state ids; x, y, z within the section. */
public interface BaseChunk {
    boolean isEmpty();

    int getBlockId(int x, int y, int z);

    void set(int x, int y, int z, int state);
}
