// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** One metadata entry: index, type, value. */
public class EntityData<T> {
    private final int index;
    private final EntityDataType<T> type;
    private T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public EntityDataType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return index + ":" + type + "=" + value;
    }
}
