// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityPositionSync extends PacketWrapper<WrapperPlayServerEntityPositionSync> {
    private int id;
    private EntityPositionData values;
    private boolean onGround;

    /**
     * Reads nothing from the event in this stub, so values stays null, id zero and onGround false;
     * PacketEvents decodes them.
     */
    public WrapperPlayServerEntityPositionSync(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityPositionSync(int id, EntityPositionData values, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_POSITION_SYNC);
        this.id = id;
        this.values = values;
        this.onGround = onGround;
    }

    public int getId() {
        return id;
    }

    public EntityPositionData getValues() {
        return values;
    }

    public boolean isOnGround() {
        return onGround;
    }
}
