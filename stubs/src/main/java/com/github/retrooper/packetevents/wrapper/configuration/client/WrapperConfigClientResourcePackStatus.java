// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientResourcePackStatus;

import java.util.UUID;

public class WrapperConfigClientResourcePackStatus
        extends PacketWrapper<WrapperConfigClientResourcePackStatus> {
    private UUID packId;
    private WrapperPlayClientResourcePackStatus.Result result;

    /**
     * Nothing is decoded here, unlike PacketEvents, which reads the packet's fields.
     */
    public WrapperConfigClientResourcePackStatus(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperConfigClientResourcePackStatus(UUID packId,
            WrapperPlayClientResourcePackStatus.Result result) {
        super(PacketType.Configuration.Client.RESOURCE_PACK_STATUS);
        this.packId = packId;
        this.result = result;
    }

    public UUID getPackId() {
        return packId;
    }

    public WrapperPlayClientResourcePackStatus.Result getResult() {
        return result;
    }
}
