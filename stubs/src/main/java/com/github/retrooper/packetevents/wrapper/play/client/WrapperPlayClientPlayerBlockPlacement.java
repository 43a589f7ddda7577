// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

public class WrapperPlayClientPlayerBlockPlacement
        extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {
    private InteractionHand hand;
    private Vector3i blockPosition;
    private int faceId;
    private Vector3f cursorPosition;
    private Optional<Boolean> insideBlock;
    private int sequence;

    /**
     * Reads nothing from the event in this stub, so every field keeps its default, and
     * getInsideBlock then returns null rather than an Optional; PacketEvents instead decodes these
     * fields from the received packet.
     */
    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, int faceId,
            Vector3f cursorPosition, Optional<Boolean> insideBlock, int sequence) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.hand = hand;
        this.blockPosition = blockPosition;
        this.faceId = faceId;
        this.cursorPosition = cursorPosition;
        this.insideBlock = insideBlock;
        this.sequence = sequence;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getFaceId() {
        return faceId;
    }

    public Vector3f getCursorPosition() {
        return cursorPosition;
    }

    public Optional<Boolean> getInsideBlock() {
        return insideBlock;
    }

    public int getSequence() {
        return sequence;
    }
}
