// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerOpenHorseWindow extends PacketWrapper<WrapperPlayServerOpenHorseWindow> {
    private int windowId;
    private int slotCount;
    private int entityId;

    /**
     * Nothing is read from the event here, so all three ids stay 0; PacketEvents decodes them from
     * the packet.
     */
    public WrapperPlayServerOpenHorseWindow(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerOpenHorseWindow(int windowId, int slotCount, int entityId) {
        super(PacketType.Play.Server.OPEN_HORSE_WINDOW);
        this.windowId = windowId;
        this.slotCount = slotCount;
        this.entityId = entityId;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public int getEntityId() {
        return entityId;
    }
}
