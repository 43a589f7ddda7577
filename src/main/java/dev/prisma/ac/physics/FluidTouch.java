package dev.prisma.ac.physics;

/**
 * Which fluids the player's hitbox touches — the box against every fluid
 * cell's top surface — plus which of the touched fluid is flowing.
 */
public final class FluidTouch {
    public static final int NONE = 0;
    public static final int WATER = 1;
    public static final int LAVA = 2;
    /** Some touched water is flowing. */
    public static final int WATER_CURRENT = 4;
    /** Some touched lava is flowing. */
    public static final int LAVA_CURRENT = 8;
    public static final int UNKNOWN = -1;
    /**
     * Snapshots built more than 250 ms before now are treated as stale.
     */
    private static final long MAX_AGE_MS = 250;

    private FluidTouch() {}

    /**
     * @param protocol the client's protocol version; from 775 on the surface
     *        top is computed in double precision.
     * @return the mask or {@link #UNKNOWN} — missing or stale snapshot, or a
     *     cell outside the model.
     */
    public static int at(CollisionSnapshot blocks, long now, double x, double y, double z, double width, double height,
            int protocol, boolean currents) {
        if (blocks == null || now - blocks.builtAt > MAX_AGE_MS) return UNKNOWN;
        boolean vintage26 = protocol >= 775;
        double[] box = PlayerPhysics.box(x, y, z, width, height);
        // The 0.001 inset keeps a box that only touches a cell face from counting that neighbour.
        // The floor/ceil pairs give half-open ranges [x0, x1).
        double bottom = box[1] + 0.001;
        int x0 = CollisionSnapshot.floor(box[0] + 0.001);
        int x1 = PlayerPhysics.ceil(box[3] - 0.001);
        int y0 = CollisionSnapshot.floor(bottom);
        int y1 = PlayerPhysics.ceil(box[4] - 0.001);
        int z0 = CollisionSnapshot.floor(box[2] + 0.001);
        int z1 = PlayerPhysics.ceil(box[5] - 0.001);
        int mask = 0;
        try {
            for (int bx = x0; bx < x1; bx++) {
                for (int by = y0; by < y1; by++) {
                    for (int bz = z0; bz < z1; bz++) {
                        // An OutOfModel thrown for any cell makes the whole result UNKNOWN, not
                        // just that cell.
                        CellInfo cell = PlayerPhysics.cell(blocks, bx, by, bz);
                        if (cell.fluid == 0) continue;
                        float level = PlayerPhysics.fluidHeight(blocks, bx, by, bz, cell);
                        // Without the cast, int + float is evaluated in float and only then
                        // widened, which loses precision at large y.
                        double surface = vintage26 ? (double) by + level : by + level;
                        // The fluid counts only when its surface reaches the inset bottom of the
                        // box.
                        if (surface >= bottom) {
                            boolean water = cell.fluid == 1;
                            mask |= water ? WATER : LAVA;
                            // Flow is looked up only for fluids that count as touched.
                            if (currents && flows(blocks, bx, by, bz, cell)) {
                                mask |= water ? WATER_CURRENT : LAVA_CURRENT;
                            }
                        }
                    }
                }
            }
            return mask;
        } catch (PlayerPhysics.OutOfModel e) {
            return UNKNOWN;
        }
    }

    private static boolean flows(CollisionSnapshot field, int x, int y, int z, CellInfo cell) {
        try {
            return PlayerPhysics.flowing(field, x, y, z, cell);
        } catch (PlayerPhysics.OutOfModel e) {
            return true; // unknown flow is reported as flowing
        }
    }
}
