// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerSetPassengers extends PacketWrapper<WrapperPlayServerSetPassengers> {
    private int entityId;
    private int[] passengers;

    /**
     * Nothing is read from the event here, so the id is 0 and getPassengers gives null;
     * PacketEvents decodes both.
     */
    public WrapperPlayServerSetPassengers(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerSetPassengers(int entityId, int[] passengers) {
        super(PacketType.Play.Server.SET_PASSENGERS);
        this.entityId = entityId;
        this.passengers = passengers;
    }

    public int getEntityId() {
        return entityId;
    }

    public int[] getPassengers() {
        return passengers;
    }
}
