// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18;

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.palette.DataPalette;

/** A section as 1.18+ sends it: paletted block states and paletted biomes. */
public class Chunk_v1_18 implements BaseChunk {
    private int blockCount;
    private final int fluidCount;
    private final DataPalette chunkData;
    private final DataPalette biomeData;

    /** All air, biome 0. */
    public Chunk_v1_18() {
        this(0, 0, DataPalette.createForChunk(), DataPalette.createForBiome());
    }

    public Chunk_v1_18(int blockCount, int fluidCount, DataPalette chunkData, DataPalette biomeData) {
        this.blockCount = blockCount;
        this.fluidCount = fluidCount;
        this.chunkData = chunkData;
        this.biomeData = biomeData;
    }

    public DataPalette getChunkData() {
        return chunkData;
    }

    public DataPalette getBiomeData() {
        return biomeData;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public int getFluidCount() {
        return fluidCount;
    }

    @Override
    public boolean isEmpty() {
        return blockCount == 0;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return chunkData.get(x, y, z);
    }

    /** Keeps the count of non-air blocks (state 0 is air). */
    @Override
    public void set(int x, int y, int z, int state) {
        int old = chunkData.get(x, y, z);
        chunkData.set(x, y, z, state);
        if (old == 0 && state != 0) blockCount++;
        else if (old != 0 && state == 0) blockCount--;
    }
}
