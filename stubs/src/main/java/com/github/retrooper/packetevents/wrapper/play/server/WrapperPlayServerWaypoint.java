// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.waypoint.TrackedWaypoint;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerWaypoint extends PacketWrapper<WrapperPlayServerWaypoint> {
    private Operation operation;
    private TrackedWaypoint waypoint;

    /**
     * Nothing is read from the event here, so the operation and waypoint stay null; PacketEvents
     * decodes them from the packet.
     */
    public WrapperPlayServerWaypoint(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerWaypoint(Operation operation, TrackedWaypoint waypoint) {
        super(PacketType.Play.Server.WAYPOINT);
        this.operation = operation;
        this.waypoint = waypoint;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public TrackedWaypoint getWaypoint() {
        return waypoint;
    }

    public enum Operation {
        TRACK, UNTRACK, UPDATE
    }
}
