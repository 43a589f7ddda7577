// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private List<UUID> profileIds;

    /**
     * Nothing is read from the event here, so getProfileIds gives null rather than the removed ids
     * that PacketEvents decodes from the packet.
     */
    public WrapperPlayServerPlayerInfoRemove(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        this.profileIds = profileIds;
    }

    public List<UUID> getProfileIds() {
        return profileIds;
    }

    public void setProfileIds(List<UUID> profileIds) {
        this.profileIds = profileIds;
    }

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        this(new ArrayList<>(Arrays.asList(profileIds)));
    }
}
