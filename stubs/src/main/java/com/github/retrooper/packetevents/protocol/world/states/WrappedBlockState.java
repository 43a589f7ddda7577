// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

/** A block state by global id; the same ids for every client version here. */
public class WrappedBlockState {
    private final StateType type;
    private final int globalId;

    public WrappedBlockState(StateType type, int globalId) {
        this.type = type;
        this.globalId = globalId;
    }

    public StateType getType() {
        return type;
    }

    public int getGlobalId() {
        return globalId;
    }

    /** Null when no block has this id. */
    public static WrappedBlockState getByGlobalId(ClientVersion version, int globalId, boolean clone) {
        // Both version and clone are ignored, so each call returns the type's one shared state,
        // where PacketEvents copies it when clone is true.
        StateType type = StateTypes.getById(globalId);
        return type == null ? null : type.createBlockState();
    }

    public static WrappedBlockState getDefaultState(ClientVersion version, StateType type) {
        return type.createBlockState();
    }

    @Override
    public String toString() {
        return "minecraft:" + type.getName() + "#" + globalId;
    }
}
