// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.chunk.storage;

/** Ids packed into longs, floor(64 / bits) per long, lowest bits first; none spans two longs. */
public class BitStorage implements BaseStorage {
    private final long[] data;
    private final int bitsPerEntry;
    private final int size;
    private final int perLong;
    private final long mask;

    public BitStorage(int bitsPerEntry, int size) {
        this.bitsPerEntry = bitsPerEntry;
        this.size = size;
        this.perLong = 64 / bitsPerEntry;
        this.mask = (1L << bitsPerEntry) - 1L;
        this.data = new long[(size + perLong - 1) / perLong];
    }

    @Override
    public int get(int index) {
        int shift = (index % perLong) * bitsPerEntry;
        return (int) ((data[index / perLong] >>> shift) & mask);
    }

    @Override
    public void set(int index, int value) {
        int cell = index / perLong;
        int shift = (index % perLong) * bitsPerEntry;
        // Out-of-range values are cut to their low bits here, where PacketEvents throws
        // IllegalArgumentException, and indices are not checked against the size.
        data[cell] = (data[cell] & ~(mask << shift)) | ((value & mask) << shift);
    }

    @Override
    public long[] getData() {
        return data;
    }

    @Override
    public int getBitsPerEntry() {
        return bitsPerEntry;
    }

    @Override
    public int getSize() {
        return size;
    }
}
