// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The four move packets: position and/or rotation changed, or neither (the type follows). */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private boolean positionChanged;
    private boolean rotationChanged;
    private Location location;
    private boolean onGround;
    private boolean horizontalCollision;

    /**
     * Reads nothing from the event in this stub, so location stays null and every flag false;
     * PacketEvents fills them by decoding the received move packet.
     */
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, Location location,
                                         boolean onGround, boolean horizontalCollision) {
        super(positionChanged && rotationChanged ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                : positionChanged ? PacketType.Play.Client.PLAYER_POSITION
                : rotationChanged ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING);
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.location = location;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isHorizontalCollision() {
        return horizontalCollision;
    }
}
