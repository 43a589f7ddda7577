// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerAcknowledgeBlockChanges
        extends PacketWrapper<WrapperPlayServerAcknowledgeBlockChanges> {
    private int sequence;

    /**
     * Reads nothing from the event in this stub, so sequence stays zero; PacketEvents decodes it.
     */
    public WrapperPlayServerAcknowledgeBlockChanges(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerAcknowledgeBlockChanges(int sequence) {
        super(PacketType.Play.Server.ACKNOWLEDGE_BLOCK_CHANGES);
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }
}
