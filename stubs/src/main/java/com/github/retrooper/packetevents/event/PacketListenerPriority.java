// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.event;

/** Listeners run from LOWEST to MONITOR. */
public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
