// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The standalone hit packet of 26.x clients. */
public class WrapperPlayClientAttack extends PacketWrapper<WrapperPlayClientAttack> {
    private int entityId;

    public WrapperPlayClientAttack(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientAttack(int entityId) {
        super(PacketType.Play.Client.ATTACK);
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
