// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.player;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
