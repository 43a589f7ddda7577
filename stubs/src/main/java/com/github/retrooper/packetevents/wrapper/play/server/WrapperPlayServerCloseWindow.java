// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerCloseWindow extends PacketWrapper<WrapperPlayServerCloseWindow> {
    private int windowId;

    /**
     * Reads nothing from the event in this stub, so windowId stays zero; PacketEvents decodes it.
     */
    public WrapperPlayServerCloseWindow(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerCloseWindow(int windowId) {
        super(PacketType.Play.Server.CLOSE_WINDOW);
        this.windowId = windowId;
    }

    public int getWindowId() {
        return windowId;
    }
}
