package dev.prisma.ac.physics;

import java.util.TreeSet;

/**
 * One world cell as the simulator sees it: collision shape plus surface properties.
 */
public final class CellInfo {

    /**
     * Flag values are distinct bits, so they combine in one int.
     */
    public static final int FLUID = 1;
    public static final int CLIMBABLE = 2;
    public static final int STUCK = 4;
    public static final int HONEY = 8;
    public static final int BOUNCE = 16;
    public static final int SOUL = 32;
    /** Block whose shape the model does not predict exactly. */
    public static final int COMPLEX = 64;
    /** Chunk not loaded. */
    public static final int UNKNOWN = 128;
    public static final int FENCE_LIKE = 256;
    /** A bubble column. */
    public static final int BUBBLE = 512;
    public static final int OPEN_TRAPDOOR = 1024;
    public static final int LADDER = 2048;
    /** Scaffolding whose shape was verified as a vanilla one (see stableScaffold()). */
    public static final int SCAFFOLDING = 4096;
    public static final int LAVA_FLOOR = 8192;
    /** Bubble column with drag (downward). */
    public static final int BUBBLE_DOWN = 16384;
    /** Bubble column without drag (upward). */
    public static final int BUBBLE_UP = 32768;
    /** Flags of cells outside the model. */
    public static final int OUT_OF_MODEL = COMPLEX | UNKNOWN | BUBBLE;
    public static final int NO_FLUID = 0;
    public static final int WATER_FLUID = 1;
    public static final int LAVA_FLUID = 2;
    public static final int STUCK_WEB = 1;
    public static final int STUCK_BERRY = 2;
    public static final int STUCK_POWDER = 3;
    public static final double[] NO_BOXES = new double[0];

    /**
     * 0.6 is the default friction, the same one fromName gives every block that is not ice or
     * slime.
     */
    public static final CellInfo AIR = new CellInfo("AIR", NO_BOXES, 0.6f, 1f, 1f, 0);
    public static final CellInfo UNLOADED = new CellInfo("?", NO_BOXES, 0.6f, 1f, 1f, UNKNOWN);
    public static final CellInfo FULL = new CellInfo("FULL", new double[]{0, 0, 0, 1, 1, 1}, 0.6f, 1f, 1f, 0);

    public final String name;
    // For verified scaffolding: a bottom piece with a non-zero distance, i.e. hanging.
    public final boolean scaffoldBottom;
    /** AABBs as minX,minY,minZ,maxX,maxY,maxZ, relative to the cell origin. */
    public final double[] boxes;
    /** Sorted distinct minY and maxY of the boxes. */
    public final double[] yCoords;
    public final float friction;
    public final float speedFactor;
    public final float jumpFactor;
    public final int flags;
    public final int fluid;
    public final int fluidAmount;
    public final boolean fluidFalling;
    public final int stuck;
    /** Water or bubble column. */
    public final boolean waterBlock;
    /** True for beds, except STRAW_BED. */
    public final boolean bed;
    /** Bounce factor: 1 for slime blocks, 0.75 for beds and shelf mushrooms, else 0. */
    public final float bounceRestitution;
    public final boolean shelfMushroom;
    /** Exactly one unit cube box. */
    public final boolean fullCube;
    /** Shapeless signs, banners, pressure plates, dead coral and sculk veins. */
    public final boolean flowBarrier;
    /** The same block with its open state flipped, or null when not linked. */
    public volatile CellInfo toggled;
    /** Offset to the other door half: +1 from the bottom half, -1 from the top, 0 for other blocks. */
    public volatile int doorHalf;
    /** Cached copy with LAVA_FLOOR set. */
    private volatile CellInfo lavaFloor;
    /** Cached copy without BUBBLE. */
    private volatile CellInfo bubbleFree;

    public CellInfo(String name, double[] boxes, float friction, float speedFactor, float jumpFactor, int flags) {
        this(name, boxes, friction, speedFactor, jumpFactor, flags, NO_FLUID, 0, false, 0, false, false);
    }

    CellInfo(String name, double[] boxes, float friction, float speedFactor, float jumpFactor, int flags,
             int fluid, int fluidAmount, boolean fluidFalling, int stuck, boolean waterBlock, boolean bed) {
        this(name, boxes, friction, speedFactor, jumpFactor, flags, fluid, fluidAmount, fluidFalling,
                stuck, waterBlock, bed, false);
    }

    private CellInfo(String name, double[] boxes, float friction, float speedFactor, float jumpFactor,
                     int flags, int fluid, int fluidAmount, boolean fluidFalling, int stuck,
                     boolean waterBlock, boolean bed, boolean scaffoldBottom) {
        this.name = name;
        this.scaffoldBottom = scaffoldBottom;
        this.boxes = boxes;
        this.friction = friction;
        this.speedFactor = speedFactor;
        this.jumpFactor = jumpFactor;
        this.flags = flags;
        this.fluid = fluid;
        this.fluidAmount = fluidAmount;
        this.fluidFalling = fluidFalling;
        this.stuck = stuck;
        this.waterBlock = waterBlock;
        this.bed = bed;
        this.shelfMushroom = name.equals("SHELF_MUSHROOM");
        this.bounceRestitution = name.equals("SLIME_BLOCK") ? 1.0f
                : bed || shelfMushroom ? 0.75f : 0f;

        // TreeSet sorts and drops duplicates. Boxes spanning y 0 to 0.5 and 0.5 to 1 give {0, 0.5,
        // 1}.
        TreeSet<Double> ys = new TreeSet<>();
        for (int i = 0; i < boxes.length; i += 6) {
            ys.add(boxes[i + 1]);
            ys.add(boxes[i + 4]);
        }
        double[] y = new double[ys.size()];
        int k = 0;
        for (double v : ys) {
            y[k++] = v;
        }
        this.yCoords = y;
        // The comparison is exact, so an edge off by rounding is not a full cube.
        this.fullCube = boxes.length == 6
                && boxes[0] == 0 && boxes[1] == 0 && boxes[2] == 0
                && boxes[3] == 1 && boxes[4] == 1 && boxes[5] == 1;
        // && binds tighter than ||, so DEAD_ and CORAL are required together. Any of these names
        // counts only when the cell has no boxes.
        this.flowBarrier = boxes.length == 0 && (name.endsWith("_SIGN")
                || name.endsWith("_BANNER") || name.endsWith("_PRESSURE_PLATE")
                || name.startsWith("DEAD_") && name.contains("CORAL") || name.equals("SCULK_VEIN"));
    }

    public static void linkToggle(CellInfo a, CellInfo b, int half) {
        if (a == null || b == null || a == b) return; // a cell is never its own twin
        // Both cells store the same offset. applyToggles accepts a door's other half only when
        // that half's offset has the opposite sign.
        a.doorHalf = half;
        b.doorHalf = half;
        a.toggled = b;
        b.toggled = a;
    }

    /** A full, non-falling lava source. */
    public boolean lavaSource() {
        // Levels 8 and above also give amount 8 but are falling, so only a level 0 or
        // unknown-level lava cell passes.
        return fluid == LAVA_FLUID && fluidAmount == 8 && !fluidFalling && name.equals("LAVA");
    }

    /** Copy of this cell with LAVA_FLOOR set, created on first use. */
    CellInfo lavaFloor() {
        // Concurrent first calls may each build a copy. The copies have equal content, and the
        // last write stays.
        CellInfo lavaFloor = this.lavaFloor;
        if (lavaFloor == null) {
            lavaFloor = new CellInfo(name, boxes, friction, speedFactor, jumpFactor,
                    flags | LAVA_FLOOR, fluid, fluidAmount, fluidFalling, stuck,
                    waterBlock, bed, scaffoldBottom);
            this.lavaFloor = lavaFloor;
        }
        return lavaFloor;
    }

    /** A bubble column with a known direction. */
    public boolean knownBubble() {
        // BUBBLE alone is not enough; fromName sets a direction flag only when drag is 0 or 1.
        return has(BUBBLE) && has(BUBBLE_DOWN | BUBBLE_UP);
    }

    /** Copy of this cell without BUBBLE, created on first use. */
    CellInfo bubbleFree() {
        CellInfo b = bubbleFree;
        if (b == null) {
            b = new CellInfo(name, boxes, friction, speedFactor, jumpFactor,
                    flags & ~BUBBLE, fluid, fluidAmount, fluidFalling, stuck,
                    waterBlock, bed, scaffoldBottom);
            bubbleFree = b;
        }
        return b;
    }

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public boolean solid() {
        return boxes.length > 0;
    }

    /** Has an out-of-model flag and is not verified scaffolding. */
    public boolean outOfModel() {
        // Verified scaffolding overrides COMPLEX. BUBBLE also counts as out of model.
        return has(OUT_OF_MODEL) && !has(SCAFFOLDING);
    }

    /** Fluid height: 0 without fluid, else amount / 9. */
    public float ownHeight() {
        // Example: amount 8 gives 8/9 ≈ 0.889, and amount 5 gives 5/9 ≈ 0.556.
        return fluid == NO_FLUID ? 0f : fluidAmount / 9f;
    }

    public static CellInfo fromName(String name, double[] boxes, boolean waterlogged) {
        return fromName(name, boxes, waterlogged, -1, false);
    }

    /**
     * Scaffolding cell; SCAFFOLDING is added only when the shape is a vanilla scaffolding shape
     * (see {@link #stableScaffold}).
     */
    public static CellInfo scaffolding(double[] boxes, boolean waterlogged, boolean hanging) {
        CellInfo base = fromName("SCAFFOLDING", boxes, waterlogged);
        // fromName always sets COMPLEX for scaffolding, so only a verified shape gets SCAFFOLDING
        // and the hanging value.
        if (!stableScaffold(boxes)) return base; // keeps COMPLEX
        return new CellInfo(base.name, base.boxes, base.friction, base.speedFactor, base.jumpFactor,
                base.flags | SCAFFOLDING, base.fluid, base.fluidAmount, base.fluidFalling,
                base.stuck, base.waterBlock, base.bed, hanging);
    }

    // Coordinates that scaffolding box faces may lie on.
    private static final double[] SCAFFOLD_ACROSS = {0, 0.125, 0.875, 1}; // x and z
    private static final double[] SCAFFOLD_UP = {0, 0.875, 1};            // y

    /** True when every box face lies on the scaffolding grid and the covered regions match it. */
    static boolean stableScaffold(double[] boxes) {
        // An empty shape, or a length that is not whole boxes, is never vanilla scaffolding.
        if (boxes.length == 0 || boxes.length % 6 != 0) return false;
        for (int i = 0; i < boxes.length; i++) {
            // i % 3 == 1 selects minY and maxY, which are offsets 1 and 4 of each box.
            if (!onGrid(boxes[i], i % 3 == 1 ? SCAFFOLD_UP : SCAFFOLD_ACROSS)) return false;
        }
        // The whole upper layer must be covered, and below it only the four corner posts.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 3; z++) {
                    // Region centres: x and z at 0.0625, 0.5 and 0.9375; y at 0.4375 and 0.9375.
                    double cx = (SCAFFOLD_ACROSS[x] + SCAFFOLD_ACROSS[x + 1]) / 2;
                    double cy = (SCAFFOLD_UP[y] + SCAFFOLD_UP[y + 1]) / 2;
                    double cz = (SCAFFOLD_ACROSS[z] + SCAFFOLD_ACROSS[z + 1]) / 2;
                    boolean covered = false;
                    for (int i = 0; i < boxes.length && !covered; i += 6) {
                        // Bounds are strict, so a box that only touches a centre does not cover
                        // it.
                        covered = boxes[i] < cx && cx < boxes[i + 3]
                                && boxes[i + 1] < cy && cy < boxes[i + 4]
                                && boxes[i + 2] < cz && cz < boxes[i + 5];
                    }
                    // A region must be covered exactly when it is in the top layer or is a corner
                    // post, which is 9 + 4 of the 18 regions.
                    if (covered != (y == 1 || (x != 1 && z != 1))) return false;
                }
            }
        }
        return true;
    }

    private static boolean onGrid(double v, double[] grid) {
        for (double g : grid) {
            // A tolerance of 1e-9 absorbs floating-point noise in box coordinates.
            if (Math.abs(v - g) < 1e-9) return true;
        }
        return false;
    }

    public static CellInfo fromName(String name, double[] boxes, boolean waterlogged, int fluidLevel, boolean open) {
        return fromName(name, boxes, waterlogged, fluidLevel, open, -1);
    }

    /**
     * {@code drag}: -1 unknown, 1 drag (downward column), 0 no drag (upward column).
     */
    public static CellInfo fromName(String name, double[] boxes, boolean waterlogged, int fluidLevel,
                                    boolean open, int drag) {
        float friction = 0.6f;
        // Only exact names match; every other block keeps 0.6.
        if (name.equals("BLUE_ICE")) friction = 0.989f;
        else if (name.equals("ICE") || name.equals("PACKED_ICE") || name.equals("FROSTED_ICE")) friction = 0.98f;
        else if (name.equals("SLIME_BLOCK")) friction = 0.8f;

        float speed = (name.equals("SOUL_SAND") || name.equals("HONEY_BLOCK")) ? 0.4f : 1f;
        float jump = name.equals("HONEY_BLOCK") ? 0.5f : 1f;

        int flags = 0;
        int fluid = NO_FLUID;
        int amount = 0;
        boolean falling = false;
        if (name.equals("WATER") || name.equals("LAVA")) {
            fluid = name.equals("WATER") ? WATER_FLUID : LAVA_FLUID;
            // Bukkit Levelled.getLevel(): 0 is a source, 1-7 a flow, 8+ falling.
            int level = Math.max(0, fluidLevel);
            // Example: level 0 gives 8, level 3 gives 5, level 7 gives 1, and level 9 gives 8
            // falling.
            amount = level == 0 ? 8 : (level >= 8 ? 8 : 8 - level);
            falling = level >= 8;
        } else if (waterlogged || name.equals("BUBBLE_COLUMN")
                || name.equals("KELP") || name.equals("KELP_PLANT")
                || name.equals("SEAGRASS") || name.equals("TALL_SEAGRASS")) {
            // Waterlogged blocks, bubble columns, kelp and seagrass are full, still water; no
            // level is read for them.
            fluid = WATER_FLUID;
            amount = 8;
        }
        if (fluid != NO_FLUID) flags |= FLUID;
        if (name.equals("BUBBLE_COLUMN")) {
            flags |= BUBBLE;
            if (drag == 1) flags |= BUBBLE_DOWN;
            else if (drag == 0) flags |= BUBBLE_UP;
        }
        if (name.equals("LADDER") || name.equals("VINE") || name.equals("SCAFFOLDING")
                || name.startsWith("CAVE_VINES") || name.startsWith("TWISTING_VINES")
                || name.startsWith("WEEPING_VINES")) {
            flags |= CLIMBABLE;
        }
        if (name.equals("LADDER")) flags |= LADDER;
        // The short fromName overloads pass open as false, so they never set OPEN_TRAPDOOR.
        if (open && name.endsWith("_TRAPDOOR")) flags |= OPEN_TRAPDOOR;

        int stuck = 0;
        if (name.equals("COBWEB")) stuck = STUCK_WEB;
        else if (name.equals("SWEET_BERRY_BUSH")) stuck = STUCK_BERRY;
        else if (name.equals("POWDER_SNOW")) stuck = STUCK_POWDER;
        if (stuck != 0) flags |= STUCK;
        if (name.equals("HONEY_BLOCK")) flags |= HONEY;

        // This must match the constructor's bed check so that BOUNCE and bounceRestitution agree.
        boolean bed = name.endsWith("_BED") && !name.equals("STRAW_BED");
        if (name.equals("SLIME_BLOCK") || bed || name.equals("SHELF_MUSHROOM")) {
            flags |= BOUNCE;
        }
        if (name.equals("SOUL_SAND") || name.equals("SOUL_SOIL")) flags |= SOUL;
        // SCAFFOLDING is always COMPLEX here; scaffolding() adds the SCAFFOLDING flag only for a
        // verified shape.
        if (name.equals("SCAFFOLDING") || name.equals("POINTED_DRIPSTONE")
                || name.equals("SULFUR_SPIKE") || name.equals("MOVING_PISTON")
                || name.equals("BIG_DRIPLEAF") || name.equals("BAMBOO")) {
            flags |= COMPLEX;
        }
        if (name.endsWith("_FENCE") || name.endsWith("_WALL") || name.endsWith("_FENCE_GATE")) {
            flags |= FENCE_LIKE;
        }

        // Waterlogged blocks and kelp carry water fluid but are not water blocks.
        boolean waterBlock = name.equals("WATER") || name.equals("BUBBLE_COLUMN");
        return new CellInfo(name, boxes, friction, speed, jump, flags,
                fluid, amount, falling, stuck, waterBlock, bed);
    }
}
