// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerBlockAction extends PacketWrapper<WrapperPlayServerBlockAction> {
    private Vector3i blockPosition;
    private int actionId;
    private int actionData;

    /**
     * Reads nothing from the event in this stub, so position stays null and both ints zero;
     * PacketEvents decodes them.
     */
    public WrapperPlayServerBlockAction(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerBlockAction(Vector3i blockPosition, int actionId, int actionData) {
        super(PacketType.Play.Server.BLOCK_ACTION);
        this.blockPosition = blockPosition;
        this.actionId = actionId;
        this.actionData = actionData;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getActionId() {
        return actionId;
    }

    public int getActionData() {
        return actionData;
    }
}
