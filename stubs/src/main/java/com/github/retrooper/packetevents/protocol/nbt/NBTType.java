// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.nbt;

/**
 * Only four tag kinds exist here; PacketEvents also has numeric and array kinds.
 */
public final class NBTType<T extends NBT> {
    public static final NBTType<NBTByte> BYTE = new NBTType<>("byte");
    public static final NBTType<NBTString> STRING = new NBTType<>("string");
    public static final NBTType<NBTList<?>> LIST = new NBTType<>("list");
    public static final NBTType<NBTCompound> COMPOUND = new NBTType<>("compound");

    private final String name;

    private NBTType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
