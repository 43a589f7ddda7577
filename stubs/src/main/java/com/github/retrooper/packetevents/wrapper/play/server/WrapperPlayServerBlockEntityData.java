// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerBlockEntityData extends PacketWrapper<WrapperPlayServerBlockEntityData> {
    private Vector3i position;
    private BlockEntityType blockEntityType;
    private NBTCompound NBT;

    /**
     * Reads nothing from the event in this stub, so every field stays null and getType then throws
     * NullPointerException; PacketEvents decodes the fields from the packet.
     */
    public WrapperPlayServerBlockEntityData(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerBlockEntityData(Vector3i position, BlockEntityType blockEntityType,
            NBTCompound NBT) {
        super(PacketType.Play.Server.BLOCK_ENTITY_DATA);
        this.position = position;
        this.blockEntityType = blockEntityType;
        this.NBT = NBT;
    }

    public Vector3i getPosition() {
        return position;
    }

    public BlockEntityType getBlockEntityType() {
        return blockEntityType;
    }

    public NBTCompound getNBT() {
        return NBT;
    }

    /** The block entity kind's id. */
    public int getType() {
        return blockEntityType.getId();
    }
}
