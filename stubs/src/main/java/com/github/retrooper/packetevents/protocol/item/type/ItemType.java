// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.item.type;

public class ItemType {
    private final String name;
    private final int maxDurability;

    ItemType(String name, int maxDurability) {
        this.name = name;
        this.maxDurability = maxDurability;
    }

    public String getName() {
        return name;
    }

    public int getMaxDurability() {
        return maxDurability;
    }

    @Override
    public String toString() {
        return name;
    }
}
