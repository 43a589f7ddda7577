// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(User user, Object player, PacketWrapper<?> packet, boolean reEncode) {
        super(user, player, packet, reEncode);
    }
}
