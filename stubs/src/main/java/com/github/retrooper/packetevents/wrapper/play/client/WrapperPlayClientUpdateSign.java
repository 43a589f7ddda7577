// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientUpdateSign extends PacketWrapper<WrapperPlayClientUpdateSign> {
    private Vector3i blockPosition;
    private boolean frontText;
    private String[] textLines;

    /**
     * Reads nothing from the event in this stub, so position and lines stay null and frontText
     * false; PacketEvents decodes them.
     */
    public WrapperPlayClientUpdateSign(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientUpdateSign(Vector3i blockPosition, boolean frontText, String[] textLines) {
        super(PacketType.Play.Client.UPDATE_SIGN);
        this.blockPosition = blockPosition;
        this.frontText = frontText;
        this.textLines = textLines;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public boolean isFrontText() {
        return frontText;
    }

    public String[] getTextLines() {
        return textLines;
    }
}
