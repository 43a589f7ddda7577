package dev.prisma.ac.physics;

import java.util.HashSet;
import java.util.Set;

/**
 * Walks the blocks an entity's box passes through during a move, reporting each block to a
 * {@link Visitor} at most once.
 */
final class InsideBlocks {
    interface Visitor {
        void visit(int x, int y, int z, boolean touching, boolean longStep, boolean edge);
    }

    private static final int X = 0, Y = 1, Z = 2;
    private static final int STEPS = 16;
    /**
     * Box shrink per side, so a box resting exactly on a block face does not reach into that
     * block.
     */
    static final double EPSILON = 9.999999747378752E-6;
    static final double EDGE = 1.0E-7;
    /**
     * Squared travel below this (a length of about 1e-5) counts as no travel: only the box's own
     * blocks are walked.
     */
    private static final double SHORT_TRAVEL = 9.999999439624929E-11;

    /** Squared segment length above which every walked block counts as touched. */
    private static final double LONG_STEP = 0.9999800001005053;

    private InsideBlocks() {}

    /**
     * Reports the blocks the box touches moving from one position to another, within a budget of
     * {@link #STEPS} walk steps. With axis-wise walking on, the move is split into Y first, then the
     * horizontal axis with the larger input, then the other. Once the budget runs out, the
     * destination box is walked on its own.
     */
    static void visit(double fromX, double fromY, double fromZ,
                      double toX, double toY, double toZ,
                      boolean sneaking, double keyX, double keyZ,
                      double halfW, double height, Visitor visitor) {
        Walk walk = new Walk(halfW, height, visitor);
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        int remaining = STEPS;
        // A plain move, or a sneaking move of zero length, is walked as one straight segment.
        if (!(sneaking && dx * dx + dy * dy + dz * dz > 0.0)) {
            remaining -= walk.check(fromX, fromY, fromZ, toX, toY, toZ, STEPS);
        } else {
            // Y first, then the horizontal axis with the larger input, then the other one.
            int[] order = Math.abs(keyX) < Math.abs(keyZ) ? new int[]{ Y, Z, X } : new int[]{ Y, X, Z };
            double cx = fromX, cy = fromY, cz = fromZ;
            for (int axis : order) {
                double d = axis == X ? dx : axis == Y ? dy : dz;
                // A zero axis spends nothing from the budget.
                if (d == 0.0) continue;
                double nx = axis == X ? cx + d : cx;
                double ny = axis == Y ? cy + d : cy;
                double nz = axis == Z ? cz + d : cz;
                // Each axis segment may use only what the earlier ones left; check counts its own
                // counter from zero again.
                remaining -= walk.check(cx, cy, cz, nx, ny, nz, remaining);
                cx = nx;
                cy = ny;
                cz = nz;
            }
        }
        // This check travels nowhere, so it lists the whole destination box at counter 0; blocks
        // already reported are skipped because the visited set is shared.
        if (remaining <= 0) {
            walk.check(toX, toY, toZ, toX, toY, toZ, 1);
        }
    }

    /** Walks one segment, spending only what {@link #visit} has left of its block budget. */
    private static final class Walk {
        final double halfW;
        final double height;
        final Visitor visitor;
        /**
         * Shared by every check of one move, so each block reaches the visitor at most once per
         * move.
         */
        final Set<Long> visited = new HashSet<>();

        int max;
        int counter;
        boolean longStep;
        double bx0, by0, bz0, bx1, by1, bz1;

        Walk(double halfW, double height, Visitor visitor) {
            this.halfW = halfW;
            this.height = height;
            this.visitor = visitor;
        }

        int check(double fromX, double fromY, double fromZ, double toX, double toY, double toZ, int max) {
            // The destination box shrunk by EPSILON on every side: it spans from the feet up by
            // height, and halfW either way horizontally.
            bx0 = toX - halfW + EPSILON;
            by0 = toY + EPSILON;
            bz0 = toZ - halfW + EPSILON;
            bx1 = toX + halfW - EPSILON;
            by1 = toY + height - EPSILON;
            bz1 = toZ + halfW - EPSILON;
            double dx = toX - fromX, dy = toY - fromY, dz = toZ - fromZ;
            // LONG_STEP is 0.99999 squared, so a segment of about one block or more marks every
            // walked block as touched.
            longStep = dx * dx + dy * dy + dz * dz > LONG_STEP;
            this.max = max;
            counter = 0;
            between(fromX, fromY, fromZ, toX, toY, toZ);
            // Steps spent: the highest counter reached plus one, so a stationary walk costs 1.
            return counter + 1;
        }

        private boolean visit(int x, int y, int z, int counter) {
            // A counter at or past the budget stops the walk; the false return ends every
            // enclosing loop.
            if (counter >= max) return false;
            this.counter = counter;
            if (visited.add(InsideBlocks.key(x, y, z))) {
                // On a short step, a block counts as touched when the destination box overlaps it,
                // and as an edge when the overlap flips within EDGE of the box surface.
                boolean touching = longStep || overlaps(x, y, z, 0);
                boolean edge = !longStep && overlaps(x, y, z, EDGE) != overlaps(x, y, z, -EDGE);
                visitor.visit(x, y, z, touching, longStep, edge);
            }
            return true;
        }

        private boolean overlaps(int x, int y, int z, double grow) {
            return bx0 - grow < x + 1 && bx1 + grow > x
                && by0 - grow < y + 1 && by1 + grow > y
                && bz0 - grow < z + 1 && bz1 + grow > z;
        }

        private void between(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
            double dx = toX - fromX, dy = toY - fromY, dz = toZ - fromZ;
            if (dx * dx + dy * dy + dz * dz < SHORT_TRAVEL) {
                int x0 = floor(bx0), x1 = floor(bx1);
                int y0 = floor(by0), y1 = floor(by1);
                int z0 = floor(bz0), z1 = floor(bz1);
                for (int z = z0; z <= z1; z++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int x = x0; x <= x1; x++) {
                            if (!visit(x, y, z, 0)) return;
                        }
                    }
                }
                return;
            }

            // The start box (the destination box moved back by the travel) is walked first at
            // counter 0, and its blocks are recorded so later phases skip them.
            Set<Long> lower = new HashSet<>();
            if (!corners(floor(bx0 + -dx), floor(by0 + -dy), floor(bz0 + -dz),
                floor(bx1 + -dx), floor(by1 + -dy), floor(bz1 + -dz),
                dx, dy, dz, lower, 0, false)) return;

            int walked = alongTravel(lower, dx, dy, dz);
            // -1 means the budget ran out along the ray; the destination box is then left to the
            // final check in visit.
            if (walked < 0) return;

            // Finally the destination box, skipping blocks already seen on the way.
            corners(floor(bx0), floor(by0), floor(bz0), floor(bx1), floor(by1), floor(bz1),
                dx, dy, dz, lower, walked + 1, true);
        }

        /**
         * Visits the blocks between two corner blocks, ordered along the motion: Y outermost, then
         * the horizontal axis with the larger travel, then the other. With {@code skipLower} only
         * blocks not yet in {@code lower} are visited; otherwise every visited block is added to it.
         */
        private boolean corners(int sx0, int sy0, int sz0, int sx1, int sy1, int sz1,
                                double dx, double dy, double dz,
                                Set<Long> lower, int base, boolean skipLower) {
            int lx = Math.min(sx0, sx1), ly = Math.min(sy0, sy1), lz = Math.min(sz0, sz1);
            int spanX = Math.max(sx0, sx1) - lx, spanY = Math.max(sy0, sy1) - ly, spanZ = Math.max(sz0, sz1) - lz;

            // Positive travel starts at the low end and steps up, negative travel starts at the
            // high end and steps down, so blocks on the trailing side come first.
            int startX = dx >= 0.0 ? lx : lx + spanX;
            int startY = dy >= 0.0 ? ly : ly + spanY;
            int startZ = dz >= 0.0 ? lz : lz + spanZ;
            int stepX = dx >= 0.0 ? 1 : -1;
            int stepY = dy >= 0.0 ? 1 : -1;
            int stepZ = dz >= 0.0 ? 1 : -1;
            // On equal horizontal travel, X is the outer loop.
            boolean zFirst = Math.abs(dx) < Math.abs(dz);
            int outerSpan = zFirst ? spanZ : spanX;
            int innerSpan = zFirst ? spanX : spanZ;

            for (int i = 0; i <= spanY; i++) {
                for (int j = 0; j <= outerSpan; j++) {
                    for (int k = 0; k <= innerSpan; k++) {
                        int x = startX + stepX * (zFirst ? k : j);
                        int y = startY + stepY * i;
                        int z = startZ + stepZ * (zFirst ? j : k);
                        if (skipLower) {
                            // add returns false for a block already recorded, so that block is
                            // neither visited nor checked against the budget.
                            if (lower.add(InsideBlocks.key(x, y, z)) && !visit(x, y, z, base)) return false;
                        } else {
                            // A block refused by the budget is not recorded.
                            if (!visit(x, y, z, base)) return false;
                            lower.add(InsideBlocks.key(x, y, z));
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Steps a ray from one box corner back along the travel to its end point, block by block,
         * and visits the box-sized area behind each block the ray enters. Returns the number of
         * steps taken, or -1 once the budget runs out.
         */
        private int alongTravel(Set<Long> lower, double dx, double dy, double dz) {
            double sx = bx1 - bx0, sy = by1 - by0, sz = bz1 - bz0;
            int[] seat = furthestCorner(dx, dy, dz);
            // The box centre moved half a box along each seat sign: the chosen corner at the
            // destination. ox, oy, oz is the same corner at the start.
            double ex = bx0 + 0.5 * (bx1 - bx0) + sx * 0.5 * seat[X];
            double ey = by0 + 0.5 * (by1 - by0) + sy * 0.5 * seat[Y];
            double ez = bz0 + 0.5 * (bz1 - bz0) + sz * 0.5 * seat[Z];
            double ox = ex - dx, oy = ey - dy, oz = ez - dz;

            int x = floor(ox), y = floor(oy), z = floor(oz);
            int sxd = sign(dx), syd = sign(dy), szd = sign(dz);
            // t runs from 0 at the start corner to 1 at the end, and crossing one block on an axis
            // costs 1/|d| of it. Example: dx = 0.25 gives txd = 4.
            double txd = sxd != 0 ? 1.0 / Math.abs(dx) : Double.MAX_VALUE;
            double tyd = syd != 0 ? 1.0 / Math.abs(dy) : Double.MAX_VALUE;
            double tzd = szd != 0 ? 1.0 / Math.abs(dz) : Double.MAX_VALUE;
            // t of the first boundary crossing on each axis. Example: ox = 2.3 and dx = 0.5 give
            // 0.7 × 2 = 1.4, so there is no X crossing in this segment.
            double txn = txd * (sxd > 0 ? 1.0 - frac(ox) : frac(ox));
            double tyn = tyd * (syd > 0 ? 1.0 - frac(oy) : frac(oy));
            double tzn = tzd * (szd > 0 ? 1.0 - frac(oz) : frac(oz));
            int steps = 0;
            // Ties go to Z, then Y, then X.
            while (txn <= 1.0 || tyn <= 1.0 || tzn <= 1.0) {
                if (txn < tyn) {
                    if (txn < tzn) {
                        x += sxd;
                        txn += txd;
                    } else {
                        z += szd;
                        tzn += tzd;
                    }
                } else if (tyn < tzn) {
                    y += syd;
                    tyn += tyd;
                } else {
                    z += szd;
                    tzn += tzd;
                }
                double[] touched = clip(x, y, z, x + 1, y + 1, z + 1, ox, oy, oz, ex, ey, ez);
                // A block the segment does not enter through a face costs no step.
                if (touched == null) continue;
                steps++;
                // Pulling the entry point EPSILON inside keeps floor in this block when the entry
                // lies on a face.
                double ax = clamp(touched[X], x + EPSILON, x + 1.0 - EPSILON);
                double ay = clamp(touched[Y], y + EPSILON, y + 1.0 - EPSILON);
                double az = clamp(touched[Z], z + EPSILON, z + 1.0 - EPSILON);
                // Subtracting the box size along the seat signs reaches the opposite corner, so
                // the box-sized area behind the entered block is walked.
                int sx0 = floor(ax - sx * seat[X]);
                int sy0 = floor(ay - sy * seat[Y]);
                int sz0 = floor(az - sz * seat[Z]);
                // Blocks found on ray step n get counter n, so the budget cuts the walk at a ray
                // step.
                if (!corners(x, y, z, sx0, sy0, sz0, dx, dy, dz, lower, steps, true)) return -1;
            }
            return steps;
        }
    }

    /** Box-corner signs for the swept walk, chosen by the axis of least travel. */
    static int[] furthestCorner(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        int sx = dx >= 0 ? 1 : -1;
        int sy = dy >= 0 ? 1 : -1;
        int sz = dz >= 0 ? 1 : -1;
        if (ax <= ay && ax <= az) {
            return new int[]{-sx, -sz, sy};
        } else if (ay <= az) {
            return new int[]{sz, -sy, -sx};
        } else {
            return new int[]{-sy, sx, -sz};
        }
    }

    /** Where the segment first enters the block through one of its faces, or null if it does not. */
    static double[] clip(double lx0, double ly0, double lz0, double lx1, double ly1, double lz1,
                         double ax, double ay, double az, double bx, double by, double bz) {
        // Only entries with 0 < t < 1 count, and each accepted face lowers the bound, so the
        // earliest entry wins.
        double[] in = {1.0};
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        boolean hit = false;
        // Only the face the segment moves toward is tested. Components within EDGE of zero are
        // skipped, which also avoids dividing by nearly zero.
        if (dx > EDGE) hit |= clipPoint(in, dx, dy, dz, lx0, ly0, ly1, lz0, lz1, ax, ay, az);
        else if (dx < -EDGE) hit |= clipPoint(in, dx, dy, dz, lx1, ly0, ly1, lz0, lz1, ax, ay, az);
        if (dy > EDGE) hit |= clipPoint(in, dy, dz, dx, ly0, lz0, lz1, lx0, lx1, ay, az, ax);
        else if (dy < -EDGE) hit |= clipPoint(in, dy, dz, dx, ly1, lz0, lz1, lx0, lx1, ay, az, ax);
        if (dz > EDGE) hit |= clipPoint(in, dz, dx, dy, lz0, lx0, lx1, ly0, ly1, az, ax, ay);
        else if (dz < -EDGE) hit |= clipPoint(in, dz, dx, dy, lz1, lx0, lx1, ly0, ly1, az, ax, ay);
        if (!hit) return null;
        double p = in[0];
        return new double[]{ax + p * dx, ay + p * dy, az + p * dz};
    }

    /**
     * One axis of clip: a is the axis whose plane is crossed, and b and c are the other two,
     * passed in rotated order.
     */
    private static boolean clipPoint(double[] in, double da, double db, double dc,
                                     double plane, double b0, double b1, double c0, double c1,
                                     double a, double b, double c) {
        double t = (plane - a) / da;
        double p1 = b + t * db;
        double p2 = c + t * dc;
        // Face bounds are widened by EDGE so a hit exactly on an edge or corner counts.
        if (0.0 < t && t < in[0] && b0 - EDGE < p1 && p1 < b1 + EDGE && c0 - EDGE < p2 && p2 < c1 + EDGE) {
            in[0] = t;
            return true;
        }
        return false;
    }

    private static double clamp(double value, double lo, double hi) {
        if (value < lo) return lo;
        return Math.min(value, hi);
    }

    static long key(int x, int y, int z) {
        // Keys stay distinct only while x lies in -2097152..2097151 and y and z lie in
        // -1048576..1048575.
        return ((long) x << 42) | (((long) y & 0x1F_FFFFL) << 21) | ((long) z & 0x1F_FFFFL);
    }

    static int floor(double value) {
        // A cast truncates toward zero, so negative fractions step down one: -0.5 casts to 0 and
        // becomes -1, while -2.0 stays -2.
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    private static double frac(double value) {
        long floor = (long) value;
        // Always in [0, 1) within long range: frac(-0.25) = -0.25 - (-1) = 0.75.
        return value - (value < floor ? floor - 1 : floor);
    }

    private static int sign(double value) {
        if (value == 0.0) return 0;
        return value > 0.0 ? 1 : -1;
    }
}
