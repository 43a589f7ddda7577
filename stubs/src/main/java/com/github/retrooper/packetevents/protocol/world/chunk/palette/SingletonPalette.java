// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk.palette;

/** One state for the whole section; there is no storage then. */
public class SingletonPalette implements Palette {
    private final int state;

    public SingletonPalette(int state) {
        this.state = state;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public int stateToId(int state) {
        return state == this.state ? 0 : -1;
    }

    @Override
    public int idToState(int id) {
        return state;
    }
}
