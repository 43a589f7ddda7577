// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.waypoint;

public final class EmptyWaypointInfo implements WaypointInfo {
    public static final EmptyWaypointInfo EMPTY = new EmptyWaypointInfo();

    private EmptyWaypointInfo() {
    }

    @Override
    public String toString() {
        return "empty";
    }
}
