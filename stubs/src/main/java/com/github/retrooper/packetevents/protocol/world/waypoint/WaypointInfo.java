// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.waypoint;

/** Where a waypoint is, as the client is told. */
public interface WaypointInfo {
}
