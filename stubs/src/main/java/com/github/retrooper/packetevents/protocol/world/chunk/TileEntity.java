// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;

/** A block entity inside a chunk column: x and z within the chunk (0..15), y absolute. */
public class TileEntity {
    private final int x;
    private final int y;
    private final int z;
    private final int type;
    private final NBTCompound nbt;

    public TileEntity(int x, int y, int z, int type, NBTCompound nbt) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        this.nbt = nbt;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getType() {
        return type;
    }

    public NBTCompound getNBT() {
        return nbt;
    }

    @Override
    public String toString() {
        return "tile " + type + " at " + x + "," + y + "," + z;
    }
}
