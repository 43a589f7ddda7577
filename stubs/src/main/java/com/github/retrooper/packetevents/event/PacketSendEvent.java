// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

public class PacketSendEvent extends ProtocolPacketEvent {
    private final List<Runnable> tasksAfterSend = new ArrayList<>();

    public PacketSendEvent(User user, Object player, PacketWrapper<?> packet, boolean reEncode) {
        super(user, player, packet, reEncode);
    }

    /** Run once the packet has gone out (not when it was cancelled). */
    public List<Runnable> getTasksAfterSend() {
        return tasksAfterSend;
    }
}
