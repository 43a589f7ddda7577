// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

public class WrapperConfigServerResourcePackSend extends PacketWrapper<WrapperConfigServerResourcePackSend> {
    private UUID packId;
    private String url;

    /**
     * Nothing is decoded here, unlike PacketEvents, which reads the packet's fields.
     */
    public WrapperConfigServerResourcePackSend(PacketSendEvent event) {
        super(event);
    }

    public WrapperConfigServerResourcePackSend(UUID packId, String url) {
        super(PacketType.Configuration.Server.RESOURCE_PACK_SEND);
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
