// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol;

public enum ConnectionState {
    HANDSHAKING, STATUS, LOGIN, CONFIGURATION, PLAY
}
