// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;

/** A stack as newer clients report it in clicks: the kind and count, its components only hashed. */
public class HashedStack {
    private final ItemType type;
    private final int count;

    public HashedStack(ItemType type, int count) {
        this.type = type;
        this.count = count;
    }

    public ItemType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }
}
