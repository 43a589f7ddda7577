// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.waypoint;

import com.github.retrooper.packetevents.util.Either;

import java.util.UUID;

public class TrackedWaypoint {
    private final Either<UUID, String> identifier;
    private final WaypointIcon icon;
    private final WaypointInfo info;

    public TrackedWaypoint(Either<UUID, String> identifier, WaypointIcon icon, WaypointInfo info) {
        this.identifier = identifier;
        this.icon = icon;
        this.info = info;
    }

    public Either<UUID, String> getIdentifier() {
        return identifier;
    }

    public WaypointIcon getIcon() {
        return icon;
    }

    public WaypointInfo getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return (identifier.isLeft() ? identifier.getLeft() : identifier.getRight()) + " " + icon + " " + info;
    }
}
