// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerOpenWindow extends PacketWrapper<WrapperPlayServerOpenWindow> {
    private int containerId;
    private String title;

    /**
     * Nothing is read from the event here, so the id is 0 and the title null; PacketEvents decodes
     * both from the packet.
     */
    public WrapperPlayServerOpenWindow(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerOpenWindow(int containerId, String title) {
        super(PacketType.Play.Server.OPEN_WINDOW);
        this.containerId = containerId;
        this.title = title;
    }

    public int getContainerId() {
        return containerId;
    }

    public String getTitle() {
        return title;
    }
}
