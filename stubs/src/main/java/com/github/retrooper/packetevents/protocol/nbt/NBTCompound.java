// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class NBTCompound extends NBT {
    private final Map<String, NBT> tags = new LinkedHashMap<>();

    public void setTag(String key, NBT tag) {
        tags.put(key, tag);
    }

    public NBT getTagOrNull(String key) {
        return tags.get(key);
    }

    public Map<String, NBT> getTags() {
        return tags;
    }

    @Override
    public NBTType<NBTCompound> getType() {
        return NBTType.COMPOUND;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, NBT> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
