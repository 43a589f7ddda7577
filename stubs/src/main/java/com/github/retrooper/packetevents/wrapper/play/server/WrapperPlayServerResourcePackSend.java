// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

public class WrapperPlayServerResourcePackSend extends PacketWrapper<WrapperPlayServerResourcePackSend> {
    private UUID packId;
    private String url;

    /**
     * Nothing is read from the event here, so the pack id and url stay null; PacketEvents decodes
     * them from the packet.
     */
    public WrapperPlayServerResourcePackSend(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerResourcePackSend(UUID packId, String url) {
        super(PacketType.Play.Server.RESOURCE_PACK_SEND);
        this.packId = packId;
        this.url = url;
    }

    public UUID getPackId() {
        return packId;
    }

    public String getUrl() {
        return url;
    }
}
