// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerHurtAnimation extends PacketWrapper<WrapperPlayServerHurtAnimation> {
    private int entityId;
    private float yaw;

    /**
     * Nothing is read from the event here, so the id and yaw stay 0; PacketEvents decodes them
     * from the packet.
     */
    public WrapperPlayServerHurtAnimation(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerHurtAnimation(int entityId, float yaw) {
        super(PacketType.Play.Server.HURT_ANIMATION);
        this.entityId = entityId;
        this.yaw = yaw;
    }

    public int getEntityId() {
        return entityId;
    }

    public float getYaw() {
        return yaw;
    }
}
