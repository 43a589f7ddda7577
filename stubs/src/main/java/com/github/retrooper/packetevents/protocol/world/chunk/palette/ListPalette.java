// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk.palette;

/** Up to 2^bits states in order of first use. */
public class ListPalette implements Palette {
    private final int[] states;
    private int size;

    public ListPalette(int bitsPerEntry) {
        this.states = new int[1 << bitsPerEntry];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public int stateToId(int state) {
        for (int i = 0; i < size; i++) {
            if (states[i] == state) return i;
        }
        if (size == states.length) return -1;
        states[size] = state;
        return size++;
    }

    /** Ids past the entries in use read as state 0. */
    @Override
    public int idToState(int id) {
        return id >= 0 && id < size ? states[id] : 0;
    }
}
