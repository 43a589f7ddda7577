// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;

import java.util.Map;

/** A chunk column: its sections bottom to top, block entities, and heightmaps in either form. */
public class Column {
    private final int x;
    private final int z;
    private final boolean fullChunk;
    private final BaseChunk[] chunks;
    private final TileEntity[] tileEntities;
    private final NBTCompound heightmaps;
    private final Map<String, long[]> heightMaps;

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities,
                  NBTCompound heightmaps) {
        this(x, z, fullChunk, chunks, tileEntities, heightmaps, null);
    }

    /** The newer form: heightmaps by kind (e.g. "MOTION_BLOCKING") as packed longs. */
    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities,
                  Map<String, long[]> heightMaps) {
        this(x, z, fullChunk, chunks, tileEntities, null, heightMaps);
    }

    private Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities,
                   NBTCompound heightmaps, Map<String, long[]> heightMaps) {
        this.x = x;
        this.z = z;
        this.fullChunk = fullChunk;
        this.chunks = chunks;
        this.tileEntities = tileEntities;
        this.heightmaps = heightmaps;
        this.heightMaps = heightMaps;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isFullChunk() {
        return fullChunk;
    }

    public BaseChunk[] getChunks() {
        return chunks;
    }

    public TileEntity[] getTileEntities() {
        return tileEntities;
    }

    public NBTCompound getHeightmaps() {
        return heightmaps;
    }

    public Map<String, long[]> getHeightMaps() {
        return heightMaps;
    }

    @Override
    public String toString() {
        return "column " + x + "," + z + " (" + chunks.length + " sections, "
                + (tileEntities == null ? 0 : tileEntities.length) + " block entities)";
    }
}
