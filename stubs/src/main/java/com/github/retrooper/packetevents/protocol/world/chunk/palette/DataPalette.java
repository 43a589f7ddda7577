// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk.palette;

import com.github.retrooper.packetevents.protocol.world.chunk.storage.BaseStorage;
import com.github.retrooper.packetevents.protocol.world.chunk.storage.BitStorage;

/**
 * A paletted container: one state and no storage, a list palette with packed storage, or global
 * ids once the list would pass its limit. It grows as set() needs.
 */
public class DataPalette {
    public Palette palette;
    public BaseStorage storage;
    private final int axisBits;
    private final int minBits;
    private final int maxListBits;
    private final int globalBits;

    public DataPalette(Palette palette, BaseStorage storage, int axisBits, int minBits, int maxListBits,
                       int globalBits) {
        this.palette = palette;
        this.storage = storage;
        this.axisBits = axisBits;
        this.minBits = minBits;
        this.maxListBits = maxListBits;
        this.globalBits = globalBits;
    }

    /** 16x16x16 block states, all air. */
    public static DataPalette createForChunk() {
        return new DataPalette(new SingletonPalette(0), null, 4, 4, 8, 15);
    }

    /** 4x4x4 biomes, all biome 0. */
    public static DataPalette createForBiome() {
        return new DataPalette(new SingletonPalette(0), null, 2, 1, 3, 6);
    }

    public int get(int x, int y, int z) {
        return storage == null ? palette.idToState(0) : palette.idToState(storage.get(index(x, y, z)));
    }

    public void set(int x, int y, int z, int state) {
        int id = palette.stateToId(state);
        if (id < 0) {
            grow();
            id = palette.stateToId(state);
        }
        if (storage != null) storage.set(index(x, y, z), id);
    }

    private int index(int x, int y, int z) {
        return (((y << axisBits) | z) << axisBits) | x;
    }

    private void grow() {
        int size = 1 << (axisBits * 3);
        int bits = storage == null ? minBits : storage.getBitsPerEntry() + 1;
        Palette next = bits > maxListBits ? new GlobalPalette() : new ListPalette(bits);
        BaseStorage nextStorage = new BitStorage(bits > maxListBits ? globalBits : bits, size);
        for (int i = 0; i < size; i++) {
            int state = storage == null ? palette.idToState(0) : palette.idToState(storage.get(i));
            nextStorage.set(i, next.stateToId(state));
        }
        palette = next;
        storage = nextStorage;
    }
}
