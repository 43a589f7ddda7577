// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk.palette;

/** Maps the small ids kept in a section's storage to global states. */
public interface Palette {
    int size();

    /** The id of a state, adding it when there is room; -1 when the palette is full. */
    int stateToId(int state);

    int idToState(int id);
}
