// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.ArrayList;
import java.util.List;

public class NBTList<T extends NBT> extends NBT {
    private final NBTType<T> tagType;
    private final List<T> tags = new ArrayList<>();

    public NBTList(NBTType<T> tagType) {
        this.tagType = tagType;
    }

    public static NBTList<NBTCompound> createCompoundList() {
        return new NBTList<>(NBTType.COMPOUND);
    }

    public static NBTList<NBTString> createStringList() {
        return new NBTList<>(NBTType.STRING);
    }

    public NBTType<T> getTagsType() {
        return tagType;
    }

    public List<T> getTags() {
        return tags;
    }

    public void addTag(T tag) {
        tags.add(tag);
    }

    @Override
    public NBTType<NBTList<?>> getType() {
        return NBTType.LIST;
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
