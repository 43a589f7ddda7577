package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.chunk.palette.DataPalette;
import com.github.retrooper.packetevents.protocol.world.chunk.palette.GlobalPalette;
import com.github.retrooper.packetevents.protocol.world.chunk.palette.Palette;
import com.github.retrooper.packetevents.protocol.world.chunk.storage.BitStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Core of the ESP protection: walks the section block arrays of an outgoing chunk packet, finds
 * hideable block states that are enclosed on every face, and replaces them with an adjacent solid
 * non-hideable neighbour or a fixed filler. Changes are written back through {@link BaseChunk#set}.
 *
 * <p>A neighbouring block encloses a face iff it is {@link BlockTable#covers covering}. Faces that
 * cross the chunk's edge are resolved through a {@link Neighbors} snapshot; a block whose only
 * uncertainty is an unknown neighbour is still hidden, and reported in {@link Result#pending}.
 */
public final class ChunkObfuscator {

    /** The neighbouring block is full-opaque: the face is enclosed. */
    public static final int COVERING = 1;
    /** The neighbouring block is not full-opaque: the face is visible. */
    public static final int VISIBLE = 0;
    /** The neighbouring block is not known yet. */
    public static final int UNKNOWN = -1;

    /** Face snapshot of neighbouring chunks, in absolute block coordinates. */
    public interface Neighbors {
        /** Returns {@link #COVERING}, {@link #VISIBLE} or {@link #UNKNOWN} for the block at this position. */
        int covering(int blockX, int y, int blockZ);
    }

    /** Per-world/dimension configuration for one pass. */
    public static final class Settings {
        /** Enable fake ores on enclosed blocks. */
        public boolean fake;
        /**
         * Fraction in [0, 1] of eligible positions that receive a fake. Values of 0 or less
         * disable fakes.
         */
        public double density = 0.08;
        /** Highest Y at which fake ore is placed. */
        public int maxY = 64;
        /** Environment passed to {@link BlockTable#defaultFiller}. */
        public int env;
        /** Mixed into the fake-noise position hash. */
        public long salt = 0x5EEDACL;
    }

    /** Outcome of one chunk. {@code modified} means at least one section was changed. */
    public static final class Result {
        public boolean modified;
        /** Absolute block keys of hidden special blocks; their tiles are stripped. */
        public final List<Long> hiddenSpecial = new ArrayList<>();
        /** Absolute block key and original state of hidden blocks that border an unknown neighbour. */
        public final List<long[]> pending = new ArrayList<>();
        /** Tile entities belonging to hidden special blocks; callers should drop these from the chunk. */
        public final List<TileEntity> removedTiles = new ArrayList<>();
        /** Face bitmaps of covering border blocks, 16 words per section (4 faces of 4 words). */
        public long[] edges;
        /**
         * Count of hidden blocks, including hidden containers.
         */
        public int hidden;
        /**
         * Count of base blocks replaced by a fake ore. These are not included in hidden.
         */
        public int faked;
    }

    private ChunkObfuscator() {}

    /** Pack an absolute block position into one long (Minecraft BlockPos packing, sign-correct). */
    public static long key(int x, int y, int z) {
        // Packs x and z as 26-bit and y as 12-bit two's-complement fields: x in bits 38-63, z in
        // bits 12-37, y in bits 0-11. For example, key(-1, 64, 2) keeps all 26 x bits set, and
        // keyX returns -1 again.
        return (((long) (x & 0x3FFFFFF)) << 38) | (((long) (z & 0x3FFFFFF)) << 12) | (y & 0xFFF);
    }

    public static int keyX(long k) { return (int) (k >> 38); }

    /**
     * Shifting left by 26 moves z's top bit into the sign bit, so the arithmetic shift right
     * sign-extends negative z.
     */
    public static int keyZ(long k) { return (int) (k << 26 >> 38); }

    /**
     * Same trick for the low 12 bits, so y in -2048..2047 round-trips, including negative world
     * heights.
     */
    public static int keyY(long k) { return (int) (k << 52 >> 52); }

    /**
     * Obfuscate one chunk's section stack in place.
     *
     * @param sections packet sections, index 0 = lowest
     * @param minY bottom Y of section 0 (multiple of 16)
     * @param chunkX packet chunk X (blocks = {@code chunkX << 4} + local x)
     * @param chunkZ packet chunk Z
     * @param tiles the chunk's tile entities (may be null); used to strip tiles of hidden special blocks
     * @param table block table from the registry
     * @param neighbors cross-chunk face snapshot
     * @param settings per-world config
     * @return outcome; check {@link Result#modified}
     */
    public static Result process(BaseChunk[] sections, int minY, int chunkX, int chunkZ, TileEntity[] tiles,
                                 BlockTable table, Neighbors neighbors, Settings settings) {
        // MIN_VALUE leaves no section below the skip line.
        return process(sections, minY, chunkX, chunkZ, tiles, table, neighbors, settings, Integer.MIN_VALUE);
    }

    /**
     * Obfuscate one chunk's section stack in place.
     *
     * @param skipBelowY non-empty sections whose entire span is at or below this Y are not scanned; for
     *   neighbour lookups they read as the default filler. {@link Integer#MIN_VALUE} disables the skip.
     */
    public static Result process(BaseChunk[] sections, int minY, int chunkX, int chunkZ, TileEntity[] tiles,
                                 BlockTable table, Neighbors neighbors, Settings settings, int skipBelowY) {
        Result r = new Result();
        final int n = sections.length;
        final int[][] data = new int[n][];
        final boolean[] decoded = new boolean[n];
        // Four faces of 256 bits each, 4 longs per face, so 16 longs per section.
        r.edges = new long[n * 16];

        // Sections that need a full scan: those that may hold a hideable state or lie in the fake range.
        final boolean[] work = new boolean[n];
        for (int i = 0; i < n; i++) {
            BaseChunk s = sections[i];
            if (s == null || s.isEmpty()) continue;
            // Tests the section's exclusive top. With minY -64, section 0 spans -64..-49 and is
            // skipped when skipBelowY is -48 or more.
            if (minY + i * 16 + 16 <= skipBelowY) {
                // Entirely below skipBelowY: stands in as filler for neighbour lookups, never decoded.
                int[] bottom = new int[4096];
                // The filler may depend on height, so it is asked for with this section's bottom
                // Y.
                Arrays.fill(bottom, table.defaultFiller(settings.env, minY + i * 16));
                data[i] = bottom;
                decoded[i] = true;
                continue;
            }
            boolean fakeRange = settings.fake && minY + i * 16 <= settings.maxY && table.fakes().length > 0;
            // Sections that are not marked here still get their border bits, but their blocks are
            // never tested for hiding or faking.
            work[i] = fakeRange || containsHideable(s, table);
        }

        for (int i = 0; i < n; i++) {
            if (work[i]) {
                ensure(sections, data, decoded, i);
                writeEdges(data[i], table, r.edges, i);
            } else {
                // Not scanned: only the border bits are needed.
                writeEdgesDirect(sections[i], table, r.edges, i);
            }
        }

        // Absolute block X of local x = 0. For example, chunkX = -2 gives -32.
        final int baseX = chunkX << 4;
        final int baseZ = chunkZ << 4;
        // Collect first, write once at the end, so every test in this pass reads the original blocks.
        final List<int[]> changes = new ArrayList<>();
        final List<Integer> hiddenContainers = new ArrayList<>();

        for (int i = 0; i < n; i++) {
            if (!work[i]) {
                continue;
            }
            final int[] arr = data[i];
            if (arr == null) {
                continue;
            }
            final int sMinY = minY + i * 16;
            for (int idx = 0; idx < 4096; idx++) {
                final int id = arr[idx];
                final byte f = table.flags(id);
                // Bits 0x2, 0x4 and 0x8 mark a hideable state. Bit 0x10 marks a base block that
                // can carry a fake ore.
                final boolean hide = (f & 0xe) != 0;
                final boolean base = (f & 0x10) != 0;
                if (!hide && !base) {
                    continue;
                }
                final int x = idx & 15;
                final int z = (idx >> 4) & 15;
                final int ly = idx >> 8;
                final int y = sMinY + ly;

                final boolean fakeHit = settings.fake && y <= settings.maxY && table.fakes().length > 0;
                if (!hide && !fakeHit) {
                    continue;
                }

                final int state = exposure(sections, data, decoded, i, x, ly, z, n, minY, baseX, baseZ, table, neighbors);
                // 0 means at least one face is visible, so the block is left unchanged.
                if (state == 0) {
                    continue;                          // visible: leave untouched
                }
                final boolean unknown = (state == -1); // some face meets an unknown neighbour

                if (hide) {
                    // Flag 0x4 with solid bit 0x1 clear is treated as a non-solid container.
                    if ((f & 4) != 0 && (f & 1) == 0) {
                        // Non-solid containers are decided after the scan, once all candidates are known.
                        hiddenContainers.add(i * 4096 + idx);
                    } else {
                        int rid = pickReplacement(sections, data, decoded, i, x, ly, z, n, minY, table, settings, y);
                        // Enclosed on every known face: a fake ore may stand in for the filler.
                        if (fakeHit && !unknown) {
                            int fid = fakeFor(baseX + x, y, baseZ + z, table, settings);
                            if (fid > 0) {
                                rid = fid;
                            }
                        }
                        changes.add(new int[]{i, idx, rid});
                        r.hidden++;
                        long k = key(baseX + x, y, baseZ + z);
                        // Bits 0x4 or 0x8 mark a special block whose tile entity is stripped.
                        if ((f & 0xc) != 0) {
                            r.hiddenSpecial.add(k);
                        }
                        if (unknown) {
                            r.pending.add(new long[]{k, id});
                        }
                    }
                } else if (!unknown) {
                    // Enclosed base block: maybe place a fake ore.
                    int fid = fakeFor(baseX + x, y, baseZ + z, table, settings);
                    if (fid > 0) {
                        changes.add(new int[]{i, idx, fid});
                        r.faked++;
                    }
                }
            }
        }

        // A candidate container stays when it touches a non-solid container that is not being hidden
        // (such as the other half of a double chest); otherwise it is replaced like any hidden block.
        if (!hiddenContainers.isEmpty()) {
            Set<Integer> hiddenContainerSet = new HashSet<>(hiddenContainers);
            for (int idx : hiddenContainers) {
                final int i = idx / 4096;
                final int hidx = idx % 4096;
                final int ly = hidx >> 8;
                final int hx = hidx & 15;
                final int hz = (hidx >> 4) & 15;
                final int y = minY + i * 16 + ly;

                boolean live = false;
                for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}}) {
                    int fx = hx + d[0], fz = hz + d[2], fy = ly + d[1], sy = i;
                    if (fy < 0) {
                        sy--;
                        fy = 15;
                    } else if (fy > 15) {
                        sy++;
                        fy = 0;
                    }
                    // Neighbours across the chunk's X/Z edge, or outside the section stack, are
                    // never checked here and cannot keep a container.
                    if (fx < 0 || fx > 15 || fz < 0 || fz > 15 || sy < 0 || sy >= n) {
                        continue;
                    }
                    ensure(sections, data, decoded, sy);
                    final int[] na = data[sy];
                    if (na == null) {
                        continue;
                    }
                    final int nidx = fy << 8 | fz << 4 | fx;
                    final int nid = na[nidx];
                    final byte nf = table.flags(nid);
                    // A neighbouring candidate listed in hiddenContainerSet does not keep this one
                    // alive, so two enclosed halves are both hidden. The key uses the same section
                    // * 4096 + index encoding as hiddenContainers.
                    if ((nf & 4) != 0 && (nf & 1) == 0 && !hiddenContainerSet.contains(sy * 4096 + nidx)) {
                        live = true;
                        break;
                    }
                }
                if (live) {
                    continue;
                }
                int[] a = data[i];
                int id = a[hidx];
                // Exposure is recomputed only for its unknown result. Nothing is written to the
                // sections until the end, so it reads the same blocks as the scan did.
                int state = exposure(sections, data, decoded, i, hx, ly, hz, n, minY, baseX, baseZ, table, neighbors);
                int rid = pickReplacement(sections, data, decoded, i, hx, ly, hz, n, minY, table, settings, y);
                changes.add(new int[]{i, hidx, rid});
                r.hidden++;
                long k = key(baseX + hx, y, baseZ + hz);
                r.hiddenSpecial.add(k);
                if (state == -1) {
                    r.pending.add(new long[]{k, id});
                }
            }
        }

        // Index layout is y << 8 | z << 4 | x. Note that set takes (x, y, z) in that order.
        if (!changes.isEmpty()) {
            for (int[] op : changes) {
                final int idx = op[1];
                sections[op[0]].set(idx & 15, idx >> 8, (idx >> 4) & 15, op[2]);
            }
            r.modified = true;
        }

        // Drop tile entities that belong to a hidden special block, matched by absolute block key.
        if (tiles != null && !r.hiddenSpecial.isEmpty()) {
            Set<Long> hiddenSet = new HashSet<>(r.hiddenSpecial);
            for (TileEntity te : tiles) {
                // Tile x and z are treated as chunk-local and y as absolute, so the key must match
                // the one built during the scan.
                if (te != null && hiddenSet.contains(key(baseX + te.getX(), te.getY(), baseZ + te.getZ()))) {
                    r.removedTiles.add(te);
                }
            }
        }

        return r;
    }

    /**
     * Return {@code tiles} minus everything in {@code removed} (compared by identity). Returns
     * {@code tiles} itself when nothing was removed.
     */
    public static TileEntity[] withoutRemoved(TileEntity[] tiles, List<TileEntity> removed) {
        // Returns the same array when nothing was removed, and null stays null.
        if (removed.isEmpty() || tiles == null) {
            return tiles;
        }
        List<TileEntity> out = new ArrayList<>(tiles.length);
        // Identity set: only the exact instances collected in removedTiles are dropped, even if
        // two tiles compare equal.
        Set<TileEntity> drop = Collections.newSetFromMap(new IdentityHashMap<>());
        drop.addAll(removed);
        for (TileEntity te : tiles) {
            if (!drop.contains(te)) {
                out.add(te);
            }
        }
        return out.toArray(new TileEntity[0]);
    }

    /** May the section hold a hideable state? Checks every palette entry; true when it cannot tell. */
    private static boolean containsHideable(BaseChunk section, BlockTable table) {
        if (section instanceof Chunk_v1_18) {
            DataPalette dp = ((Chunk_v1_18) section).getChunkData();
            // A global palette has no short entry list to enumerate, so the section is always
            // scanned.
            if (dp == null || dp.palette == null || dp.palette instanceof GlobalPalette) {
                // No small palette to inspect. Decode conservatively.
                return true;
            }
            Palette p = dp.palette;
            for (int s = 0; s < p.size(); s++) {
                if (table.hideable(p.idToState(s))) {
                    return true;
                }
            }
            return false;
        }
        // Anything else goes through the slow accessor. Decode conservatively rather than guess.
        return true;
    }

    /** Decode section {@code i} into {@code data[i]} once; null or empty sections decode to null. */
    private static void ensure(BaseChunk[] sections, int[][] data, boolean[] decoded, int i) {
        if (decoded[i]) {
            return;
        }
        // Marked before decoding, so a null or empty section is cached as null and never decoded
        // again.
        decoded[i] = true;
        BaseChunk s = sections[i];
        data[i] = (s == null || s.isEmpty()) ? null : decodeSection(s);
    }

    /**
     * Fill one section's face bits ({@code edges}) without decoding its blocks. Same faces and same
     * index layout as {@link #writeEdges}, read from the palette directly.
     */
    private static void writeEdgesDirect(BaseChunk section, BlockTable table, long[] edges, int i) {
        if (section == null || section.isEmpty()) {
            return; // all zero = passable
        }
        final int base = i * 16;
        if (section instanceof Chunk_v1_18) {
            DataPalette dp = ((Chunk_v1_18) section).getChunkData();
            if (dp != null && dp.palette != null) {
                final Palette pal = dp.palette;
                if (dp.storage == null) {
                    // Single-value section: every face is that one state; read it directly.
                    boolean full = table.covers(pal.idToState(0));
                    for (int k = 0; full && k < 16; k++) {
                        edges[base + k] = -1L;
                    }
                    return;
                }
                // Paletted section: read the four border planes through the storage.
                for (int by = 0; by < 16; by++) {
                    for (int bi = 0; bi < 16; bi++) {
                        int bit = by * 16 + bi;
                        int o = base + (bit >> 6);
                        long b = 1L << (bit & 63);
                        int row = by << 8;
                        // Storage index is y << 8 | z << 4 | x. The four reads are x = 0 and x =
                        // 15 with z = bi, then z = 0 and z = 15 with x = bi (240 is 15 << 4).
                        if (table.covers(pal.idToState(dp.storage.get(row | (bi << 4))))) edges[o] |= b;
                        if (table.covers(pal.idToState(dp.storage.get(row | (bi << 4) | 15)))) edges[o + 4] |= b;
                        if (table.covers(pal.idToState(dp.storage.get(row | bi)))) edges[o + 8] |= b;
                        if (table.covers(pal.idToState(dp.storage.get(row | 240 | bi)))) edges[o + 12] |= b;
                    }
                }
                return;
            }
        }
        // Generic fallback through the per-block accessor.
        for (int by = 0; by < 16; by++) {
            for (int bi = 0; bi < 16; bi++) {
                int bit = by * 16 + bi;
                int o = base + (bit >> 6);
                long b = 1L << (bit & 63);
                if (table.covers(section.getBlockId(0, by, bi))) edges[o] |= b;       // face0, fixed x
                if (table.covers(section.getBlockId(15, by, bi))) edges[o + 4] |= b;  // face1
                if (table.covers(section.getBlockId(bi, by, 0))) edges[o + 8] |= b;  // face2, fixed z
                if (table.covers(section.getBlockId(bi, by, 15))) edges[o + 12] |= b; // face3
            }
        }
    }

    /**
     * Decode a section's packed data into a flat {@code int[4096]} (index = {@code (y<<8)|(z<<4)|x},
     * the vanilla layout), going through palette and bit storage directly where possible.
     */
    public static int[] decodeSection(BaseChunk section) {
        final int[] arr = new int[4096];
        if (section instanceof Chunk_v1_18) {
            DataPalette dp = ((Chunk_v1_18) section).getChunkData();
            if (dp != null && dp.palette != null) {
                if (dp.storage == null) {
                    Arrays.fill(arr, dp.palette.idToState(0));
                    return arr;
                }
                if (dp.storage instanceof BitStorage) {
                    if (decodeBits(dp.storage.getData(), dp.storage.getBitsPerEntry(), dp.palette, arr)) {
                        return arr;
                    }
                }
                final Palette p = dp.palette;
                for (int idx = 0; idx < 4096; idx++) {
                    arr[idx] = p.idToState(dp.storage.get(idx));
                }
                return arr;
            }
        }
        // Any other section type: read every block through the slow accessor.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    arr[(y << 8) | (z << 4) | x] = section.getBlockId(x, y, z);
                }
            }
        }
        return arr;
    }

    private static boolean decodeBits(long[] raw, int bits, Palette palette, int[] arr) {
        if (raw == null || bits <= 0 || bits > 32) {
            return false;
        }
        // Entries never span two longs, so each long holds floor(64 / bits) entries and leftover
        // high bits are padding. With bits = 5 that is 12 per long, and 342 longs are needed for
        // 4096 entries.
        final int perLong = 64 / bits;
        if ((long) raw.length * perLong < 4096L) {
            // A short array would otherwise index past its end inside the loop below.
            return false; // truncated/corrupt stream; caller falls back to the slow path
        }
        final long mask = (1L << bits) - 1L;

        // Small palettes: memoise id -> state once instead of calling idToState per entry.
        int[] lut = null;
        // The table has 1 << bits slots, at most 256. If idToState rejects any id in that range,
        // the whole fast path declines and the caller reads each entry through storage.get.
        if (bits <= 8) {
            lut = new int[1 << bits];
            try {
                for (int id = 0; id < lut.length; id++) {
                    lut[id] = palette.idToState(id);
                }
            } catch (RuntimeException outOfPalette) {
                return false; // corrupt id: let the slow accessor handle it
            }
        }

        int idx = 0;
        int li = 0;
        while (idx < 4096) {
            long word = raw[li];
            for (int j = 0; j < perLong && idx < 4096; j++) {
                int id = (int) (word & mask);
                // Wider entries fall back to calling idToState for each value.
                arr[idx++] = (lut != null) ? lut[id] : palette.idToState(id);
                word >>>= bits;
            }
            li++;
        }
        return true;
    }

    /**
     * Build the four face bitmaps of one decoded section into {@code edges}: a bit is set when that
     * border block {@link BlockTable#covers covers}. Face 0 = x0, face 1 = x15, face 2 = z0,
     * face 3 = z15, each a 16x16 bitmap indexed {@code ly*16+a}.
     */
    private static void writeEdges(int[] arr, BlockTable table, long[] edges, int section) {
        final int base = section * 16;
        if (arr == null) {
            return; // all air: every face clear (passable)
        }
        for (int ly = 0; ly < 16; ly++) {
            for (int a = 0; a < 16; a++) {
                final int bit = ly * 16 + a;
                final int w = base + (bit >> 6);
                final long m = 1L << (bit & 63);
                if (table.covers(arr[(ly << 8) | (a << 4)])) edges[w] |= m;        // face0: x=0, by=ly, bz=a
                if (table.covers(arr[(ly << 8) | (a << 4) | 15])) edges[w + 4] |= m; // face1: x=15, by=ly, bz=a
                if (table.covers(arr[(ly << 8) | a])) edges[w + 8] |= m;            // face2: z=0, by=ly, bx=a
                if (table.covers(arr[(ly << 8) | 240 | a])) edges[w + 12] |= m;     // face3: z=15, by=ly, bx=a
            }
        }
    }

    /** Read an edge bit (face0/face1 index = (y,z)=(ly,along), face2/face3 index = (y,x)=(ly,along)). */
    public static boolean edgeBit(long[] edges, int section, int face, int ly, int along) {
        int bit = ly * 16 + along;
        int w = section * 16 + face * 4 + (bit >> 6);
        // Out-of-range sections read as not covering, for example section -1.
        return w >= 0 && w < edges.length && (edges[w] & (1L << (bit & 63))) != 0;
    }

    /**
     * Is this block enclosed? {@code 0} = some face is open (visible), {@code 1} = every face is
     * covered, {@code -1} = no face is open but some face meets an unknown neighbour chunk.
     */
    private static int exposure(BaseChunk[] sections, int[][] data, boolean[] decoded, int i, int x, int ly,
                                int z, int n, int minY, int baseX, int baseZ, BlockTable table, Neighbors neighbors) {
        boolean sawUnknown = false;
        int y = minY + i * 16 + ly;
        for (int dir = 0; dir < 6; dir++) {
            int nx = x, nly = ly, nz = z;
            switch (dir) {
                case 0:
                    nx--;
                    break;
                case 1:
                    nx++;
                    break;
                case 2:
                    nz--;
                    break;
                case 3:
                    nz++;
                    break;
                case 4:
                    nly--;
                    break;
                default:
                    nly++;
                    break;
            }
            // Horizontal steps leave ly unchanged, so the absolute y of this block is also the
            // neighbour's y.
            if (nx < 0 || nx > 15 || nz < 0 || nz > 15) {
                // crosses the chunk boundary: defer to snapshot
                int c = neighbors == null ? UNKNOWN : neighbors.covering(baseX + nx, y, baseZ + nz);
                if (c == VISIBLE) {
                    return 0;
                }
                if (c == UNKNOWN) {
                    sawUnknown = true;
                }
                continue;
            }
            int ni = i;
            if (nly < 0) {
                ni--;
                nly += 16;
            } else if (nly > 15) {
                ni++;
                nly -= 16;
            }
            if (ni < 0) {
                // Below the lowest section counts as covered, not visible.
                continue; // below min world: nothing beyond
            }
            if (ni >= n) {
                // Nothing above the top section, so the face is treated as open sky.
                return 0; // above the top section: open sky
            }
            ensure(sections, data, decoded, ni);
            int[] na = data[ni];
            if (na == null) {
                return 0; // all-air neighbour: clear face
            }
            if (!table.covers(na[(nly << 8) | (nz << 4) | nx])) {
                return 0; // neighbour block is not covering: passable/translucent
            }
        }
        return sawUnknown ? -1 : 1;
    }

    /**
     * Pick a replacement state: the first adjacent solid non-hideable neighbour in this chunk, else
     * the default filler.
     */
    private static int pickReplacement(BaseChunk[] sections, int[][] data, boolean[] decoded, int i, int x, int ly,
                                       int z, int n, int minY, BlockTable table, Settings settings, int y) {
        // Tries below first, then the four horizontals, then above. Only neighbours inside this
        // chunk are used.
        int[][] dirs = {{0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}};
        for (int[] dr : dirs) {
            int nx = x + dr[0], nz = z + dr[2], nly = ly + dr[1], ni = i;
            if (nly < 0) {
                ni--;
                nly += 16;
            } else if (nly > 15) {
                ni++;
                nly -= 16;
            }
            if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ni < 0 || ni >= n) {
                continue;
            }
            ensure(sections, data, decoded, ni);
            int[] na = data[ni];
            if (na == null) {
                continue;
            }
            int nid = na[(nly << 8) | (nz << 4) | nx];
            byte nf = table.flags(nid);
            // Only a solid (0x1) state with no hideable bits is copied, so the copy is never
            // itself a hidden state.
            if ((nf & 1) != 0 && (nf & 0xe) == 0) {
                return nid;
            }
        }
        return table.defaultFiller(settings.env, y);
    }

    /**
     * Deterministic fake ore for a position: a salted position hash decides whether a fake is placed
     * (with probability {@code settings.density}) and which of {@link BlockTable#fakes} it is.
     * Returns the fake block id, or {@code -1}.
     */
    static int fakeFor(int x, int y, int z, BlockTable table, Settings settings) {
        final int[] fakes = table.fakes();
        if (fakes.length == 0 || settings.density <= 0.0) {
            return -1;
        }

        long h = settings.salt;
        // x is widened to long before the multiply, so the product wraps in 64 bits.
        h ^= x * 0x9E3779B97F4A7C15L;
        h ^= y * 0xC2B2AE3D27D4EB4FL;
        h ^= z * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // Takes the top 53 bits of the hash as a double in [0, 1). With density 0.08, about 8% of
        // eligible positions get a fake.
        final double u = (h >>> 11 & ((1L << 53) - 1)) * 0x1.0p-53;
        if (u >= settings.density) {
            return -1;
        }
        // h >>> 3 is never negative, so the index always lands in [0, fakes.length).
        return fakes[(int) ((h >>> 3) % fakes.length + fakes.length) % fakes.length];
    }
}
