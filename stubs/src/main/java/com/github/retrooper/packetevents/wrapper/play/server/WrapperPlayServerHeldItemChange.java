// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerHeldItemChange extends PacketWrapper<WrapperPlayServerHeldItemChange> {
    private int slot;

    /**
     * The slot stays 0 here, since the event is not read; PacketEvents decodes it from the packet.
     */
    public WrapperPlayServerHeldItemChange(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerHeldItemChange(int slot) {
        super(PacketType.Play.Server.HELD_ITEM_CHANGE);
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
