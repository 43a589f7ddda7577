// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerPositionAndLook
        extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {
    private int teleportId;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private RelativeFlag relativeFlags;

    /**
     * Nothing is read from the event here, so relativeFlags stays null and isRelativeFlag is false
     * for every flag; PacketEvents decodes the flags and position from the packet.
     */
    public WrapperPlayServerPlayerPositionAndLook(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerPositionAndLook(int teleportId, double x, double y, double z, float yaw,
            float pitch, RelativeFlag relativeFlags) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.teleportId = teleportId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeFlags = relativeFlags;
    }

    public int getTeleportId() {
        return teleportId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public RelativeFlag getRelativeFlags() {
        return relativeFlags;
    }

    public boolean isRelativeFlag(RelativeFlag flag) {
        return relativeFlags != null && relativeFlags.has(flag);
    }
}
