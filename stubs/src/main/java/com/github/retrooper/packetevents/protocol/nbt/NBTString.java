// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.nbt;

public class NBTString extends NBT {
    private final String value;

    public NBTString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public NBTType<NBTString> getType() {
        return NBTType.STRING;
    }

    @Override
    public String toString() {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
