// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerOpenSignEditor extends PacketWrapper<WrapperPlayServerOpenSignEditor> {
    private Vector3i position;
    private boolean frontText;

    /**
     * Nothing is read from the event here, so the position is null and frontText false;
     * PacketEvents decodes both.
     */
    public WrapperPlayServerOpenSignEditor(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerOpenSignEditor(Vector3i position, boolean frontText) {
        super(PacketType.Play.Server.OPEN_SIGN_EDITOR);
        this.position = position;
        this.frontText = frontText;
    }

    public Vector3i getPosition() {
        return position;
    }

    public boolean isFrontText() {
        return frontText;
    }
}
