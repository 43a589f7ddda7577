/*
 * Builds a box of block cells copied from a BlockSource around a position, and records for each
 * cell when it last changed compared with the previous snapshot. Plain builds use fixed margins
 * around one point. Riptide builds stretch the box over the look point and the projected motion.
 * Either build grows one layer upward when its top layer holds a bubble cell. Lookups, single-cell
 * edits and the memoized bubble-free and strider views all share the same flat x/z/y layout.
 */
package dev.prisma.ac.physics;

/** Block snapshot of a box around a position, with per-cell change times. */
public final class CollisionSnapshot {
    /**
     * Margins around the block holding the position: RADIUS_XZ columns on each horizontal side,
     * DOWN layers below and UP above, giving a 5 by 8 by 5 box of 200 cells.
     */
    public static final int RADIUS_XZ = 2;
    public static final int DOWN = 4;
    public static final int UP = 3;
    /**
     * The covered block range on each axis runs from min to min + size - 1.
     */
    public final int minX;
    public final int minY;
    public final int minZ;
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    /**
     * Flattened with y varying fastest, at index (x * sizeZ + z) * sizeY + y, so each vertical
     * column is contiguous and growUp can copy it with one arraycopy.
     */
    private final CellInfo[] cells;
    /**
     * Stays 0 for cells that the previous snapshot did not cover, or when there was no previous
     * snapshot.
     */
    private final long[] changedAt;
    /**
     * Set only by buildBox; growUp, with and both views keep it, so FluidTouch measures age from
     * the original block read.
     */
    public final long builtAt;
    /**
     * Null until the first view call; snapshots made by with or growUp start with both views
     * unset.
     */
    private volatile CollisionSnapshot striderView;
    private volatile CollisionSnapshot bubbleView;

    private CollisionSnapshot(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, CellInfo[] cells,
            long[] changedAt, long builtAt) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = cells;
        this.changedAt = changedAt;
        this.builtAt = builtAt;
    }

    public static CollisionSnapshot build(BlockSource source, double x, double y, double z, long now,
            CollisionSnapshot previous) {
        // For a position of (10.5, 64.2, -3.7), the box spans x 8..12, y 60..67 and z -6..-2.
        CollisionSnapshot snapshot = build(source, x, y, z, RADIUS_XZ, DOWN, UP, now, previous);
        // Growth happens at most once, even if the new top layer holds bubbles too.
        return snapshot.bubbleOnTop() ? snapshot.growUp(source, now, previous) : snapshot;
    }

    public static final double RIPTIDE_REACH = 6.0;
    private static final double RIPTIDE_STEP = 1.20;

    /**
     * Snapshot covering the current position, the point the look direction
     * reaches at {@link #RIPTIDE_REACH}, and the position the current motion
     * leads to, padded by the usual margins.
     */
    public static CollisionSnapshot buildRiptide(BlockSource source, double x, double y, double z, float yaw,
            float pitch, double dx, double dy, double dz, long now, CollisionSnapshot previous) {
        // Point along the look direction.
        double radian = Math.toRadians(-yaw);
        double pitchRadian = Math.toRadians(pitch);
        double pitchCos = Math.cos(pitchRadian);
        double lookX = x + Math.sin(radian) * pitchCos * RIPTIDE_REACH;
        // RIPTIDE_STEP raises the look point; with yaw 0 and pitch 0 it lands at (x, y + 1.2, z +
        // 6).
        double lookY = y - Math.sin(pitchRadian) * RIPTIDE_REACH + RIPTIDE_STEP;
        double lookZ = z + Math.cos(radian) * pitchCos * RIPTIDE_REACH;
        double minX = Math.min(x, lookX);
        double minY = Math.min(y, lookY);
        double minZ = Math.min(z, lookZ);
        double maxX = Math.max(x, lookX);
        double maxY = Math.max(y, lookY);
        double maxZ = Math.max(z, lookZ);
        // Motion projected two ticks ahead, capped at the riptide reach.
        double worst = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Long motions are scaled down to exactly RIPTIDE_REACH: for a motion of (4, 0, 0), 2 * 4
        // > 6 gives a reach of 1.5 and a future x of x + 6. Zero motion takes the 2.0 branch, so
        // there is no division by zero.
        double reach = 2.0 * worst > RIPTIDE_REACH ? RIPTIDE_REACH / worst : 2.0;
        double futureX = x + dx * reach;
        double futureY = y + dy * reach;
        double futureZ = z + dz * reach;
        minX = Math.min(minX, futureX);
        minY = Math.min(minY, futureY);
        minZ = Math.min(minZ, futureZ);
        maxX = Math.max(maxX, futureX);
        maxY = Math.max(maxY, futureY);
        maxZ = Math.max(maxZ, futureZ);
        // The union of the three points is padded by the same margins as a plain build.
        int boxX0 = CollisionSnapshot.floor(minX) - RADIUS_XZ;
        int boxY0 = CollisionSnapshot.floor(minY) - DOWN;
        int boxZ0 = CollisionSnapshot.floor(minZ) - RADIUS_XZ;
        int boxX1 = CollisionSnapshot.floor(maxX) + RADIUS_XZ;
        int boxY1 = CollisionSnapshot.floor(maxY) + UP;
        int boxZ1 = CollisionSnapshot.floor(maxZ) + RADIUS_XZ;
        CollisionSnapshot widened = buildBox(source, boxX0, boxY0, boxZ0, boxX1, boxY1, boxZ1, now, previous);
        return widened.bubbleOnTop() ? widened.growUp(source, now, previous) : widened;
    }

    /** Whether a cell in the top layer carries the bubble flag (512); the snapshot then grows one layer up. */
    private boolean bubbleOnTop() {
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                // Offset sizeY - 1 within each column is the top layer.
                CellInfo cell = cells[(x * sizeZ + z) * sizeY + sizeY - 1];
                if (cell != null && cell.has(512)) return true;
            }
        }
        return false;
    }

    private CollisionSnapshot growUp(BlockSource source, long now, CollisionSnapshot previous) {
        int newSize = sizeY + 1;
        CellInfo[] newCells = new CellInfo[sizeX * newSize * sizeZ];
        long[] newChanged = new long[newCells.length];
        // The new layer sits just above the current top, at minY + sizeY.
        int newY = minY + sizeY;
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                int oldBase = (x * sizeZ + z) * sizeY;
                int newBase = (x * sizeZ + z) * newSize;
                System.arraycopy(cells, oldBase, newCells, newBase, sizeY);
                System.arraycopy(changedAt, oldBase, newChanged, newBase, sizeY);
                int blockX = minX + x;
                int blockZ = minZ + z;
                // The new layer is read from the source, while the existing layers are copied from
                // this snapshot.
                CellInfo fresh = source.cell(blockX, newY, blockZ);
                newCells[newBase + sizeY] = fresh;
                if (previous != null && previous.inside(blockX, newY, blockZ)) {
                    int old = previous.index(blockX, newY, blockZ);
                    // Like buildBox, but only for the new layer; the copied layers keep their
                    // times.
                    newChanged[newBase + sizeY] = previous.cells[old] != fresh ? now : previous.changedAt[old];
                }
            }
        }
        // This works out to minY, so the bottom stays fixed and only the top grows.
        return new CollisionSnapshot(minX, newY - newSize + 1, minZ, sizeX, newSize, sizeZ, newCells, newChanged,
                builtAt);
    }

    public static CollisionSnapshot build(BlockSource source, double x, double y, double z, int radiusXz, int down,
            int up, long now, CollisionSnapshot previous) {
        int baseX = floor(x);
        int baseY = floor(y);
        int baseZ = floor(z);
        int minX = baseX - radiusXz;
        int minY = baseY - down;
        int minZ = baseZ - radiusXz;
        return buildBox(source, minX, minY, minZ, minX + radiusXz * 2, minY + down + up, minZ + radiusXz * 2, now,
                previous);
    }

    public static CollisionSnapshot buildBox(BlockSource source, int minX, int minY, int minZ, int maxX, int maxY,
            int maxZ, long now, CollisionSnapshot previous) {
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        CellInfo[] cells = new CellInfo[sizeX * sizeY * sizeZ];
        long[] changed = new long[cells.length];
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int y = 0; y < sizeY; y++) {
                    int blockX = minX + x;
                    int blockY = minY + y;
                    int blockZ = minZ + z;
                    int index = (x * sizeZ + z) * sizeY + y;
                    CellInfo fresh = source.cell(blockX, blockY, blockZ);
                    cells[index] = fresh;
                    if (previous != null && previous.inside(blockX, blockY, blockZ)) {
                        int prev = previous.index(blockX, blockY, blockZ);
                        // Cells are compared by reference, so an equal but distinct CellInfo
                        // object still stamps now. An unchanged cell carries its earlier time
                        // forward.
                        changed[index] = previous.cells[prev] != fresh ? now : previous.changedAt[prev];
                    }
                }
            }
        }
        return new CollisionSnapshot(minX, minY, minZ, sizeX, sizeY, sizeZ, cells, changed, now);
    }

    public boolean inside(int x, int y, int z) {
        return x >= minX && y >= minY && z >= minZ
                && x < minX + sizeX && y < minY + sizeY && z < minZ + sizeZ;
    }

    private int index(int x, int y, int z) {
        // Valid only when inside holds; callers check that first.
        return ((x - minX) * sizeZ + (z - minZ)) * sizeY + (y - minY);
    }

    /** Returns {@code null} outside coverage — never a fabricated empty cell. */
    public CellInfo get(int x, int y, int z) {
        return inside(x, y, z) ? cells[index(x, y, z)] : null;
    }

    /**
     * The snapshot with one cell replaced; this snapshot itself when the cell
     * is outside coverage or already holds {@code cell}.
     */
    public CollisionSnapshot with(int x, int y, int z, CellInfo cell) {
        if (!inside(x, y, z) || cells[index(x, y, z)] == cell) return this;
        // Only the cell array is copied; the new snapshot shares changedAt and builtAt with this
        // one.
        CellInfo[] copy = cells.clone();
        copy[index(x, y, z)] = cell;
        return new CollisionSnapshot(minX, minY, minZ, sizeX, sizeY, sizeZ, copy, changedAt, builtAt);
    }

    /** The snapshot with known bubble cells replaced by their bubble-free form; memoized. */
    public CollisionSnapshot bubbleView() {
        CollisionSnapshot cached = bubbleView;
        if (cached != null) return cached;
        CellInfo[] peeled = null;
        // The cell array is cloned only on the first hit, so a snapshot without known bubbles
        // returns itself.
        for (int i = 0; i < cells.length; i++) {
            CellInfo cell = cells[i];
            if (cell != null && cell.knownBubble()) {
                if (peeled == null) peeled = cells.clone();
                peeled[i] = cell.bubbleFree();
            }
        }
        CollisionSnapshot view = peeled == null
                ? this
                : new CollisionSnapshot(minX, minY, minZ, sizeX, sizeY, sizeZ, peeled, changedAt, builtAt);
        // Pointing the view's memo at itself makes a repeat call on the view return immediately.
        view.bubbleView = view;
        bubbleView = view;
        return view;
    }

    /** The snapshot with lava sources under a known non-lava cell turned into floors; memoized. */
    public CollisionSnapshot striderView() {
        CollisionSnapshot cached = striderView;
        if (cached != null) return cached;
        CellInfo[] stable = null;
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                // The top layer is never converted, because it has no cell above it inside the
                // snapshot.
                for (int y = 0; y + 1 < sizeY; y++) {
                    int index = (x * sizeZ + z) * sizeY + y;
                    CellInfo below = cells[index];
                    if (below == null || !below.lavaSource()) continue;
                    CellInfo feet = cells[index + 1];
                    // The cell above must be known and not lava, which FluidTouch treats as fluid
                    // code 2. An unknown cell above leaves the source unchanged.
                    if (feet == null || feet.fluid == 2) continue;
                    if (stable == null) stable = cells.clone();
                    stable[index] = below.lavaFloor();
                }
            }
        }
        CollisionSnapshot view = stable == null
                ? this
                : new CollisionSnapshot(minX, minY, minZ, sizeX, sizeY, sizeZ, stable, changedAt, builtAt);
        view.striderView = view;
        striderView = view;
        return view;
    }

    /** When this cell last differed across snapshots; 0 outside coverage. */
    public long changedAt(int x, int y, int z) {
        return inside(x, y, z) ? changedAt[index(x, y, z)] : 0L;
    }

    /** Both cells inside the snapshot's coverage. */
    public boolean covers(int x0, int y0, int z0, int x1, int y1, int z1) {
        return inside(x0, y0, z0) && inside(x1, y1, z1);
    }

    public static int floor(double value) {
        // The cast truncates toward zero, so a negative fraction needs one subtracted: -2.5 casts
        // to -2, and -2.5 < -2 gives -3, while 3.7 gives 3.
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
