// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    /**
     * PacketEvents also offers a no-argument constructor that uses NORMAL priority.
     */
    public PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }

    public void onUserDisconnect(UserDisconnectEvent event) {
    }
}
