// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
    String getName();
}
