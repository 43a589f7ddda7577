// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** The pre-1.20.2 player spawn; newer servers spawn players with SPAWN_ENTITY. */
public class WrapperPlayServerSpawnPlayer extends PacketWrapper<WrapperPlayServerSpawnPlayer> {
    private int entityId;
    private UUID uuid;
    private Vector3d position;
    private float yaw;
    private float pitch;

    /**
     * Nothing is read from the event here, so the id and angles stay 0 and the uuid and position
     * null; PacketEvents decodes them from the packet.
     */
    public WrapperPlayServerSpawnPlayer(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerSpawnPlayer(int entityId, UUID uuid, Vector3d position, float yaw, float pitch) {
        super(PacketType.Play.Server.SPAWN_PLAYER);
        this.entityId = entityId;
        this.uuid = uuid;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Vector3d getPosition() {
        return position;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
