// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.attribute;

public final class Attributes {
    public static final Attribute MOVEMENT_SPEED = new Attribute("minecraft:movement_speed");

    private Attributes() {
    }
}
