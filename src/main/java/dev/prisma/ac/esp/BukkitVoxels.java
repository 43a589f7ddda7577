/*
 * Answers per-block queries from a live Bukkit world for the sight model: a kind byte looked up in
 * a shared per-Material table, collision boxes flattened into six doubles each, and a fluid
 * surface height. Each answer is memoized under a packed coordinate key; kinds go into a bounded
 * open-addressing cache, while shapes and fluid heights go into hash maps that only shrink when
 * clear() is called. The kind table is built on first construction and shared by all instances
 * through the static field, and the last chunk queried is remembered so consecutive lookups in one
 * chunk skip the loaded check.
 */
package dev.prisma.ac.esp;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.util.BoundingBox;

/**
 * {@link SightModel.Voxels} backed by the real Bukkit world.
 *
 * <p>Block kinds come from a per-{@code Material} table; block shapes are read from the block's collision shape and
 * stored as compact boxes, with wall tops clamped to 0.875. Results are cached, and any exception while reading a
 * shape or fluid height yields an empty shape or zero height.
 */
public final class BukkitVoxels implements SightModel.Voxels {

    /** Block kind per {@code Material#ordinal()}. */
    private static volatile byte[] table;

    private final World world;
    private final int minY;
    private final int maxY;
    /**
     * Capacity must be a power of two for the index mask; 32768 gives mask 32767 and the cache
     * empties itself once it holds 24576 entries.
     */
    private final LongByteCache cache = new LongByteCache(32768);
    private final Map<Long, double[]> shapes = new HashMap<>();
    private final Map<Long, Double> fluid = new HashMap<>();
    /**
     * Chunk x is held in (-2^27, 2^27), so no real packed chunk equals Long.MIN_VALUE and the
     * first query always performs the loaded check.
     */
    private long lastChunk = Long.MIN_VALUE;
    private boolean lastChunkLoaded;

    public BukkitVoxels(World world) {
        if (table == null) table = buildTable();
        this.world = world;
        // minY is inclusive and maxY exclusive, matching the range test in kind().
        this.minY = world.getMinHeight();
        this.maxY = world.getMaxHeight();
    }

    public World getWorld()
    {
        return world;
    }

    public void clear() {
        cache.clear();
        shapes.clear();
        fluid.clear();
        // Resetting the sentinel forces the next kind() call to recheck chunk loading, so the
        // stale lastChunkLoaded value is never read.
        lastChunk = Long.MIN_VALUE;
    }

    @Override
    public byte kind(int x, int y, int z) {
        if (y < minY || y >= maxY) return 0; // outside build height: air
        long key = key(x, y, z);
        // get returns -1 on a miss; stored kinds are 0 to 5, so any non-negative value is a hit.
        int cached = cache.get(key);
        if (cached >= 0) return (byte) cached;
        byte result;
        // Packs chunk x into the high 32 bits and chunk z into the low 32; for x=-1, z=17 this
        // gives cx=-1 and cz=1, and the mask stops z's sign from overwriting cx.
        long chunk = (long) (x >> 4) << 32 ^ (z >> 4) & 0xFFFFFFFFL;
        if (chunk != lastChunk) {
            lastChunk = chunk;
            lastChunkLoaded = world.isChunkLoaded(x >> 4, z >> 4);
        }
        if (!lastChunkLoaded) {
            // Unloaded chunks get the default kind.
            result = 2;
        } else {
            Material m = world.getType(x, y, z);
            result = table[m.ordinal()];
        }
        // Kind 2 for an unloaded chunk is cached too, so that block keeps reading 2 until clear()
        // or a cache reset, even after its chunk loads.
        cache.put(key, result);
        return result;
    }

    @Override
    public double[] shape(int x, int y, int z) {
        long key = key(x, y, z);
        double[] s = shapes.get(key);
        if (s != null) return s;
        try {
            Block block = world.getBlockAt(x, y, z);
            Collection<BoundingBox> boxes = block.getCollisionShape().getBoundingBoxes();
            double top = Tag.WALLS.isTagged(block.getType()) ? 0.875 : 1.0;
            // Six doubles per box, in the order minX, minY, minZ, maxX, maxY, maxZ; a block with
            // no collision boxes yields an empty array.
            s = new double[boxes.size() * 6];
            int i = 0;
            for (BoundingBox b : boxes) {
                s[i++] = b.getMinX();
                s[i++] = b.getMinY();
                s[i++] = b.getMinZ();
                s[i++] = b.getMaxX();
                s[i++] = Math.min(top, b.getMaxY());
                s[i++] = b.getMaxZ();
            }
        } catch (Throwable ignored) {
            s = new double[0];
        }
        // Failed reads are cached as an empty array, so they are not retried until clear().
        shapes.put(key, s);
        return s;
    }

    @Override
    public double fluidHeight(int x, int y, int z) {
        long key = key(x, y, z);
        Double h = fluid.get(key);
        if (h != null) return h;
        double v;
        try {
            // Lava directly above -> the surface reads full (1.0).
            if (y + 1 < maxY && world.getType(x, y + 1, z) == Material.LAVA) {
                v = 1.0;
            } else {
                BlockData data = world.getBlockData(x, y, z);
                int level = data instanceof Levelled ? ((Levelled) data).getLevel() : 0;
                // Level 0 gives 8/9, level 7 gives 1/9, and level 8 or above gives 1.0; block data
                // that is not Levelled counts as level 0.
                v = level >= 8 ? 1.0 : (8 - level) / 9.0;
            }
        } catch (Throwable ignored) {
            v = 0;
        }
        fluid.put(key, v);
        return v;
    }

    private static long key(int x, int y, int z) {
        // Keeps 26 bits each of x and z and 12 bits of y; y=-64 becomes 4032, which stays distinct
        // from the other heights as long as the world spans fewer than 4096 blocks.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** Non-occluding materials that are treated as shaped blocks. */
    private static final String[] SHAPED_NAMES = {
            "SNOW", "FARMLAND", "DIRT_PATH", "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "PISTON", "STICKY_PISTON",
            "PISTON_HEAD", "DAYLIGHT_DETECTOR", "STONECUTTER", "ENCHANTING_TABLE", "END_PORTAL_FRAME", "LECTERN",
            "MOSS_CARPET", "PALE_MOSS_CARPET", "SCULK_SENSOR", "CALIBRATED_SCULK_SENSOR", "SCULK_SHRIEKER"
    };

    private static boolean seeThroughAnyway(String name) {
        // Checked before isOccluding in buildTable, so any occluding material that matches here
        // still gets kind 2.
        return name.contains("GLASS") || name.endsWith("_GRATE") || name.equals("BARRIER") || name.endsWith("SPAWNER")
                || name.equals("VAULT") || name.equals("SLIME_BLOCK") || name.equals("HONEY_BLOCK")
                || name.equals("ICE") || name.equals("FROSTED_ICE") || name.equals("BEACON") || name.equals("MANGROVE_ROOTS")
                || name.equals("CONDUIT") || name.equals("STRUCTURE_VOID") || name.equals("LIGHT") || name.equals("MOVING_PISTON")
                || name.equals("POWDER_SNOW") || name.equals("CHORUS_PLANT") || name.equals("CHORUS_FLOWER") || name.endsWith("_PORTAL")
                || name.equals("END_GATEWAY") || name.equals("BUBBLE_COLUMN") || name.equals("COBWEB");
    }

    // Kinds: 0 air, 1 solid, 2 other/default, 3 leaves, 4 shaped, 5 lava.
    static byte[] buildTable() {
        // Branches are tested in order and the first match wins, so lava and leaves are classified
        // before the see-through names, and an exception from any Material gives kind 2.
        Material[] all = Material.values();
        byte[] table = new byte[all.length];
        Set<String> shaped = new HashSet<>(Arrays.asList(SHAPED_NAMES));
        for (Material m : all) {
            byte kind;
            try {
                if (isLegacy(m)) {
                    kind = 2;
                } else if (m.isAir()) {
                    kind = 0;
                } else if (m == Material.LAVA) {
                    kind = 5;
                } else if (Tag.LEAVES.isTagged(m)) {
                    kind = 3;
                } else if (seeThroughAnyway(m.name())) {
                    kind = 2; // solid-but-transparent / pass-through
                } else if (m.isOccluding()) {
                    kind = 1;
                } else if (Tag.SLABS.isTagged(m) || Tag.STAIRS.isTagged(m) || Tag.WALLS.isTagged(m)
                        || Tag.BEDS.isTagged(m) || Tag.WOOL_CARPETS.isTagged(m) || Tag.SHULKER_BOXES.isTagged(m)
                        || shaped.contains(m.name())) {
                    kind = 4;
                } else {
                    kind = 2; // signs, fences, doors, rails, torches, heads, candles, crops, ...
                }
            } catch (Throwable ignored) {
                kind = 2;
            }
            table[m.ordinal()] = kind;
        }
        return table;
    }

    private static boolean isLegacy(Material m) {
        return m.isLegacy();
    }

    /** Minimal open-addressing long-keyed byte cache (no boxing, no dependencies). */
    static final class LongByteCache {
        /**
         * A separate used array marks occupied slots because 0 is a valid key.
         */
        private final long[] keys;
        private final byte[] values;
        private final boolean[] used;
        private final int mask;
        private int size;

        LongByteCache(int capacity) {
            keys = new long[capacity];
            values = new byte[capacity];
            used = new boolean[capacity];
            mask = capacity - 1;
        }

        int get(long key) {
            // Linear probing stops at the first unused slot; put keeps at least a quarter of the
            // slots empty, so this loop always ends.
            for (int i = (int) mix(key) & mask; used[i]; i = (i + 1) & mask) {
                if (keys[i] == key) return values[i];
            }
            return -1;
        }

        void put(long key, byte value) {
            // The whole cache is dropped instead of evicting single entries, which keeps probe
            // chains intact without any per-entry deletion.
            if (size >= ((mask + 1) * 3) / 4) clear(); // bounded: cleared once three quarters full
            int i;
            for (i = (int) mix(key) & mask; used[i]; i = (i + 1) & mask) {
                if (keys[i] == key) {
                    values[i] = value;
                    return;
                }
            }
            used[i] = true;
            keys[i] = key;
            values[i] = value;
            size++;
        }

        void clear() {
            if (size > 0) {
                // Only the occupancy flags are reset; stale keys and values stay in place but
                // cannot be reached, because probing stops at unused slots.
                Arrays.fill(used, false);
                size = 0;
            }
        }

        private static long mix(long k) {
            // The slot comes from the low bits, where the key holds y; mixing folds the high x
            // bits down so that x affects the chosen slot.
            k ^= k >>> 33;
            k *= 0xff51afd7ed558ccdL;
            k ^= k >>> 33;
            return k;
        }
    }
}
