// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

public class WrapperPlayClientResourcePackStatus extends PacketWrapper<WrapperPlayClientResourcePackStatus> {
    private UUID packId;
    private Result result;

    /**
     * Reads nothing from the event in this stub, so packId and result stay null; PacketEvents
     * decodes them.
     */
    public WrapperPlayClientResourcePackStatus(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientResourcePackStatus(UUID packId, Result result) {
        super(PacketType.Play.Client.RESOURCE_PACK_STATUS);
        this.packId = packId;
        this.result = result;
    }

    public UUID getPackId() {
        return packId;
    }

    public Result getResult() {
        return result;
    }

    public enum Result {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
    }
}
