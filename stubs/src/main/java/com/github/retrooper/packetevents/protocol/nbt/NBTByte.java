// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.nbt;

public class NBTByte extends NBT {
    private final byte value;

    public NBTByte(byte value) {
        this.value = value;
    }

    public byte getAsByte() {
        return value;
    }

    @Override
    public NBTType<NBTByte> getType() {
        return NBTType.BYTE;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
