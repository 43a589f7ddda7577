// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.waypoint;

public class AzimuthWaypointInfo implements WaypointInfo {
    private final float angle;

    public AzimuthWaypointInfo(float angle) {
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    @Override
    public String toString() {
        return "azimuth " + angle;
    }
}
