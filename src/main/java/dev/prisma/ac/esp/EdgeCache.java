package dev.prisma.ac.esp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per world and chunk, stores one covering bit per block on the four side faces of each section.
 * Each section uses 16 longs: 4 per face, 256 bits each.
 */
public final class EdgeCache {

    private static final class Entry {
        final int minY;
        final long[] edges;

        Entry(int minY, long[] edges) { this.minY = minY; this.edges = edges; }
    }

    private final Map<String, Map<Long, Entry>> worlds = new ConcurrentHashMap<>();

    private static long chunkKey(int cx, int cz) {
        // The packing and each xor-shift and odd multiply are reversible, so distinct chunk pairs
        // never share a key.
        long k = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }

    private Map<Long, Entry> world(String world) {
        // A null world name is stored under "?".
        return worlds.computeIfAbsent(world == null ? "?" : world, w -> new ConcurrentHashMap<>());
    }

    public void put(String world, int cx, int cz, int minY, long[] edges) {
        world(world).put(chunkKey(cx, cz), new Entry(minY, edges));
    }

    public boolean has(String world, int cx, int cz) {
        return world(world).containsKey(chunkKey(cx, cz));
    }

    public void remove(String world, int cx, int cz) {
        Map<Long, Entry> w = worlds.get(world == null ? "?" : world);
        if (w != null) {
            w.remove(chunkKey(cx, cz));
        }
    }

    public void clearWorld(String world) { worlds.remove(world); }

    public int size() {
        int n = 0;
        for (Map<Long, Entry> w : worlds.values()) {
            n += w.size();
        }
        return n;
    }

    /**
     * Returns -1 for an unknown chunk or a column not on a face, 1 below minY, 0 above the stored
     * sections, and otherwise the stored bit.
     */
    public int covering(String world, int x, int y, int z) {
        return covering(world(world).get(chunkKey(x >> 4, z >> 4)), x, y, z);
    }

    public ChunkObfuscator.Neighbors around(String world, int cx, int cz) {
        Map<Long, Entry> w = world(world);
        return new ChunkObfuscator.Neighbors() {
            // Lazily caches the 3x3 chunks around (cx, cz). A chunk missing at its first lookup
            // stays missing for this view. Farther chunks are looked up every time.
            private final Entry[] near = new Entry[9];
            private final boolean[] looked = new boolean[9];

            @Override
            public int covering(int x, int y, int z) {
                int dx = (x >> 4) - cx;
                int dz = (z >> 4) - cz;
                Entry e;
                if (dx >= -1 && dx <= 1 && dz >= -1 && dz <= 1) {
                    int i = (dx + 1) * 3 + (dz + 1);
                    if (!looked[i]) {
                        looked[i] = true;
                        near[i] = w.get(chunkKey(cx + dx, cz + dz));
                    }
                    e = near[i];
                } else {
                    e = w.get(chunkKey(x >> 4, z >> 4));
                }
                return EdgeCache.covering(e, x, y, z);
            }
        };
    }

    // faces: 0 = -x, 1 = +x, 2 = -z, 3 = +z
    private static int covering(Entry e, int x, int y, int z) {
        if (e == null) {
            return -1;
        }
        int lx = x & 15, lz = z & 15;
        int face, along;
        // A corner column is read from its x face only, while update writes both faces.
        if (lx == 0) {
            face = 0;
            along = lz;
        } else if (lx == 15) {
            face = 1;
            along = lz;
        } else if (lz == 0) {
            face = 2;
            along = lx;
        } else if (lz == 15) {
            face = 3;
            along = lx;
        } else {
            return -1;
        }
        int rel = y - e.minY;
        if (rel < 0) {
            return 1;
        }
        int section = rel >> 4;
        // There are 16 longs per section, so length/16 is the section count.
        if (section * 16 >= e.edges.length) {
            return 0;
        }
        return ChunkObfuscator.edgeBit(e.edges, section, face, rel & 15, along) ? 1 : 0;
    }

    public void update(String world, int x, int y, int z, boolean covers) {
        Entry e = world(world).get(chunkKey(x >> 4, z >> 4));
        if (e == null) {
            return;
        }
        int lx = x & 15, lz = z & 15;
        int rel = y - e.minY;
        // Heights outside the stored sections are ignored.
        if (rel < 0 || (rel >> 4) * 16 >= e.edges.length) {
            return;
        }
        int section = rel >> 4, ly = rel & 15;

        // Corner columns lie on two faces, so these are separate ifs.
        if (lx == 0) {
            set(e.edges, section, 0, ly, lz, covers);
        }
        if (lx == 15) {
            set(e.edges, section, 1, ly, lz, covers);
        }
        if (lz == 0) {
            set(e.edges, section, 2, ly, lx, covers);
        }
        if (lz == 15) {
            set(e.edges, section, 3, ly, lx, covers);
        }
    }

    private static void set(long[] edges, int section, int face, int ly, int along, boolean value) {
        // Example: ly=5, along=3, face 2 of section 1 gives bit 83, so word 16+8+1=25, bit 19.
        int bit = ly * 16 + along;
        int w = section * 16 + face * 4 + (bit >> 6);
        long m = 1L << (bit & 63);
        // The array is locked because each write is a read-modify-write on a shared word.
        synchronized (edges) {
            if (value) {
                edges[w] |= m;
            } else {
                edges[w] &= ~m;
            }
        }
    }
}
