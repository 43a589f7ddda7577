// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityAnimation extends PacketWrapper<WrapperPlayServerEntityAnimation> {
    private int entityId;
    private EntityAnimationType type;

    /**
     * Reads nothing from the event in this stub, so type stays null and entityId zero;
     * PacketEvents decodes them.
     */
    public WrapperPlayServerEntityAnimation(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityAnimation(int entityId, EntityAnimationType type) {
        super(PacketType.Play.Server.ENTITY_ANIMATION);
        this.entityId = entityId;
        this.type = type;
    }

    public int getEntityId() {
        return entityId;
    }

    public EntityAnimationType getType() {
        return type;
    }

    public enum EntityAnimationType {
        SWING_MAIN_ARM, WAKE_UP, SWING_OFF_HAND, CRITICAL_HIT, MAGIC_CRITICAL_HIT
    }
}
