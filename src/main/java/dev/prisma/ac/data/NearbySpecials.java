package dev.prisma.ac.data;

import java.util.BitSet;

/**
 * a bitset grid of special blocks (liquids, cobweb, climbables, ...) around a position, used to
 * answer contact queries without touching the world.
 *
 * the grid is 13×13×10
 *   ±6 horizontally
 *   6 down, 3 up vertically
 *
 * the grid is rebuilt every second, or once the position drifts away from its centre.
 */
public final class NearbySpecials {

    /**
     * callback asked once per cell while the grid is built. the grid keeps only the bits, so later
     * queries never call it.
     */
    public interface Cells {
        /** true if the block at (wx, wy, wz) is special. */
        boolean special(int wx, int wy, int wz);
    }

    /** horizontal radius (blocks) */
    public static final int RADIUS_XZ = 6;
    /** how many blocks down we look */
    public static final int DOWN = 6;
    /** how many blocks up we look. */
    public static final int UP = 3;

    /** minimum ms since the last move before the grid is maintained. */
    public static final long SILENCE_MS = 150L;
    /** beyond this many ms without a move the grid is dropped. */
    public static final long MAX_SILENCE_MS = 10_000L;
    /** rebuild interval in ms. */
    public static final long REFRESH_MS = 1000L;
    /** how long (ms) a grid is kept while moves arrive faster than SILENCE_MS. */
    public static final long KEEP_AFTER_MS = 500L;

    private final int minX, minY, minZ;
    private final int sizeX, sizeY, sizeZ;
    /** one bit per grid cell, set where the block is special. */
    private final BitSet bits;
    /** number of bits set. a count lets touches() skip the probe loop in the common empty case. */
    private final int count;
    /** ms when this grid was built. */
    public final long builtAt;

    /**
     * count is taken once here. the bitset is never changed afterwards, so the count stays exact.
     */
    private NearbySpecials(int minX, int minY, int minZ, int sx, int sy, int sz, BitSet bits, long now) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.sizeX = sx; this.sizeY = sy; this.sizeZ = sz;
        this.bits = bits; this.count = bits.cardinality(); this.builtAt = now;
    }

    /**
     * builds the grid around feet (fx, fy, fz). centers the box in x/z, extends down by DOWN and up by UP.
     */
    public static NearbySpecials build(double fx, double fy, double fz, long now, Cells cells) {
        // floor rather than a cast, so negative coordinates round down: -0.5 gives -1, not 0.
        int cx = floor(fx), cy = floor(fy), cz = floor(fz);
        int minX = cx - RADIUS_XZ, minY = cy - DOWN, minZ = cz - RADIUS_XZ;
        // 13 cells wide in x and z and 10 tall in y, so 13 * 10 * 13 = 1690 bits.
        int sx = RADIUS_XZ * 2 + 1;
        int sy = DOWN + UP + 1;
        int sz = RADIUS_XZ * 2 + 1;
        BitSet bits = new BitSet(sx * sy * sz);
        for (int x = 0; x < sx; x++) {
            for (int z = 0; z < sz; z++) {
                for (int y = 0; y < sy; y++) {
                    if (cells.special(minX + x, minY + y, minZ + z)) {
                        // y varies fastest. touches() must use the same layout. x=1, z=2, y=3
                        // gives (1*13 + 2)*10 + 3 = 153.
                        bits.set((x * sz + z) * sy + y);
                    }
                }
            }
        }
        return new NearbySpecials(minX, minY, minZ, sx, sy, sz, bits, now);
    }

    /**
     * contact at the entity bb. returns 1 for contact, 0 for none, -1 if the bb reaches outside the grid.
     */
    public int touches(double posX, double posY, double posZ, double width, double eh) {
        // entity aabb in block coords
        int x0 = floor(posX - width) - minX;
        int x1 = floor(posX + width) - minX;
        // the probe starts 0.2 below the feet
        int y0 = floor(posY - 0.2) - minY;
        int y1 = floor(posY + eh) - minY;
        int z0 = floor(posZ - width) - minZ;
        int z1 = floor(posZ + width) - minZ;
        // checked before count, so a box leaving the grid reports -1 even when the grid holds no
        // special block.
        if (x0 < 0 || z0 < 0 || y0 < 0 || x1 >= sizeX || z1 >= sizeZ || y1 >= sizeY) return -1;
        if (count == 0) return 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    if (bits.get((x * sizeZ + z) * sizeY + y)) return 1;
                }
            }
        }
        return 0;
    }

    /**
     * whether the position lies within two blocks of the position the grid was built at.
     */
    boolean centeredNear(double fx, double fy, double fz) {
        // the centre is the floored build position. a drift of up to 2 still leaves at least 4
        // blocks horizontally and 1 above the box top.
        return Math.abs(floor(fx) - (minX + RADIUS_XZ)) <= 2
                && Math.abs(floor(fy) - (minY + DOWN)) <= 2
                && Math.abs(floor(fz) - (minZ + RADIUS_XZ)) <= 2;
    }

    /**
     * keeps the grid in c up to date. call once per move.
     *   sinceMove ms since last position update.
     */
    public static void maintain(MovementContext c, long sinceMove, double fx, double fy, double fz, long now, Cells cells) {
        NearbySpecials state = c.nearby;
        // the grid is only built or refreshed while the last move is between 150 ms and 10 s old.
        if (sinceMove >= SILENCE_MS && sinceMove <= MAX_SILENCE_MS) {
            c.nearbyQuietSince = 0L;
            // rebuild on the timer or once the grid no longer fits the position
            if (state == null || now - state.builtAt >= REFRESH_MS || !state.centeredNear(fx, fy, fz)) {
                c.nearby = build(fx, fy, fz, now, cells);
            }
            return;
        }
        // moves are arriving faster than SILENCE_MS. an existing grid is kept for KEEP_AFTER_MS
        // from the first such move, then dropped.
        if (state == null) return;
        if (sinceMove > MAX_SILENCE_MS) {
            c.nearby = null;
            return;
        }
        // 0 means no fast run is being timed. the branch above resets it to 0.
        if (c.nearbyQuietSince == 0L) {
            c.nearbyQuietSince = now;
        } else if (now - c.nearbyQuietSince > KEEP_AFTER_MS) {
            c.nearby = null;
            c.nearbyQuietSince = 0L;
        }
    }

    /**
     * whether a block name counts as special: water, bubble column, kelp, seagrass, lava, cobweb,
     * powder snow, sweet berry bush, honey, slime, soul sand, soul soil, scaffolding, ladders, vines and beds.
     */
    public static boolean specialName(String name) {
        // a null name throws NullPointerException in the string switch.
        switch (name) {
            case "WATER":
            case "BUBBLE_COLUMN":
            case "KELP":
            case "KELP_PLANT":
            case "SEAGRASS":
            case "TALL_SEAGRASS":
            case "LAVA":
            case "COBWEB":
            case "POWDER_SNOW":
            case "SWEET_BERRY_BUSH":
            case "HONEY_BLOCK":
            case "SLIME_BLOCK":
            case "SOUL_SAND":
            case "SOUL_SOIL":
            case "SCAFFOLDING":
            case "LADDER":
            case "VINE":
                return true;
            default:
                // prefixes and suffixes catch every bed colour and the vine variants, e.g.
                // "RED_BED" or "CAVE_VINES_PLANT".
                return name.endsWith("_BED")
                    || name.startsWith("CAVE_VINES")
                    || name.startsWith("TWISTING_VINES")
                    || name.startsWith("WEEPING_VINES");
        }
    }

    /**
     * a cast truncates toward zero, so negatives step down one: -1.2 casts to -1, and -1.2 < -1
     * gives -2. exact integers are kept unchanged.
     */
    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
