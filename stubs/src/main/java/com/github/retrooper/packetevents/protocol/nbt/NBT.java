// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.nbt;

public abstract class NBT {
    public abstract NBTType<?> getType();
}
