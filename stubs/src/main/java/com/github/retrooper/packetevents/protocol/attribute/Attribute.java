// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.attribute;

public class Attribute {
    private final String name;

    public Attribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
