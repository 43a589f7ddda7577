// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.entity.data;

public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("byte");
    public static final EntityDataType<Boolean> BOOLEAN = new EntityDataType<>("boolean");
    public static final EntityDataType<Float> FLOAT = new EntityDataType<>("float");

    private EntityDataTypes() {
    }
}
