// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.states.type;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

/** A block kind with its one state (the stand-in keeps no block properties). */
public class StateType {
    private final String name;
    private final WrappedBlockState defaultState;

    StateType(String name, int globalId) {
        this.name = name;
        this.defaultState = new WrappedBlockState(this, globalId);
    }

    public String getName() {
        return name;
    }

    public WrappedBlockState createBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return name;
    }
}
