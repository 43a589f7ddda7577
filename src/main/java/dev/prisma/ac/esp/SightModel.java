package dev.prisma.ac.esp;

import java.util.ArrayList;
import java.util.List;

/**
 * Conservative line‑of‑sight over a voxel model of the world. It only answers {@link #HIDDEN} when
 * every ray from every viewpoint to every sample point is blocked; anything not modeled counts as open
 * and can only over‑report visible.
 *
 * <p>Pure math, no Minecraft types: camera/look geometry comes in as plain numbers and blocks are read
 * through {@link Voxels}, so the ray logic runs and is tested away from a server.
 */
public final class SightModel {

    /** Per‑cell block classes. */
    public static final byte AIR = 0, OPAQUE = 1, SEE = 2, LEAVES = 3, SHAPED = 4, LAVA = 5;

    /** Up to this many leaf cells along one ray are treated as see‑through; more block it. */
    public static final int MAX_LEAVES = 3;

    /** Third‑person camera distance; {@link #cameraDistance} stops 0.1 short of whatever it hits. */
    public static final double CAMERA_DISTANCE = 4.0;

    private static final double INF = Double.POSITIVE_INFINITY;
    private static final double EPS = 1.0e-7;

    /** Vertical spacing of the sample levels produced by {@link #points}. */
    static final double LEVEL_STEP = 0.6;

    /** Results of {@link #visible}. */
    public static final int HIDDEN = 0;
    public static final int VISIBLE = 1;
    public static final int NO_BUDGET = -1;

    private SightModel() {}

    /**
     * Whether the segment between two points is unblocked. The start cell is never tested.
     * {@code budget} (a one‑element array, may be null) counts down per voxel sampled; when it runs
     * out, or the walk hits its step limit, the answer is {@code true} (no proof of a block).
     */
    public static boolean clear(Voxels world, double ax, double ay, double az,
                                double bx, double by, double bz, int[] budget) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        // Segments shorter than 1e-4 count as clear, which also avoids dividing by a zero
        // direction.
        if (dx * dx + dy * dy + dz * dz < 1.0e-8) return true;

        int x = floor(ax), y = floor(ay), z = floor(az);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;

        // Parameters run from 0 at the start to 1 at the end. For example, ax = 2.3 and dx = 5
        // give tMaxX = (3 - 2.3) / 5 = 0.14.
        double tMaxX = sx > 0 ? (x + 1 - ax) / dx : (sx < 0 ? (x - ax) / dx : INF);
        double tMaxY = sy > 0 ? (y + 1 - ay) / dy : (sy < 0 ? (y - ay) / dy : INF);
        double tMaxZ = sz > 0 ? (z + 1 - az) / dz : (sz < 0 ? (z - az) / dz : INF);
        // sx / dx equals 1 / |dx|, the parameter step for one whole cell. With dx = 5 that step is
        // 0.2.
        double tDeltaX = sx != 0 ? (sx / dx) : INF;
        double tDeltaY = sy != 0 ? (sy / dy) : INF;
        double tDeltaZ = sz != 0 ? (sz / dz) : INF;

        double t0 = 0.0;
        int leaves = 0;
        boolean first = true;
        // Bound the walk and return "no proof" rather than loop without end.
        for (int guard = 0; guard < 2048; guard++) {
            // t1 is where the ray leaves the current cell, clipped to the segment's end at 1.
            // Together with t0 it gives the span handed to the shape and lava tests.
            double t1 = Math.min(Math.min(tMaxX, tMaxY), Math.min(tMaxZ, 1.0));

            // The start cell is skipped so that a viewpoint standing inside a block or shape can
            // still see out of it.
            if (!first) {
                if (budget != null && --budget[0] < 0) return true;
                switch (world.kind(x, y, z)) {
                    case OPAQUE -> { return false; }
                    case LEAVES -> { if (++leaves > MAX_LEAVES) return false; }
                    case SHAPED -> {
                        if (hitsShape(world.shape(x, y, z), x, y, z,
                                ax, ay, az, dx, dy, dz, t0, t1)) return false;
                    }
                    // Lava only blocks where the ray passes below its surface.
                    case LAVA -> {
                        if (underSurface(world.fluidHeight(x, y, z), y, ay, dy, t0, t1)) return false;
                    }
                    default -> { /* AIR and SEE never occlude */ }
                }
            }
            first = false;
            // The cell holding the end point has already been tested above, so a target inside a
            // shaped or lava cell can still be blocked by it.
            if (t1 >= 1.0) return true;

            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += sx; t0 = tMaxX; tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += sy; t0 = tMaxY; tMaxY += tDeltaY;
            } else {
                z += sz; t0 = tMaxZ; tMaxZ += tDeltaZ;
            }
        }
        return true;
    }

    /** Whether the lowest point of the ray's span within the cell lies below the fluid surface. */
    static boolean underSurface(double height, int by, double ay, double dy,
                                double t0, double t1) {
        // Heights are measured from the cell floor. For example, ay = 10.5, dy = -1, span 0.2..0.4
        // in cell y = 10 gives 0.3 and 0.1, which is below a surface at 0.875.
        double y0 = ay + dy * t0 - by;
        double y1 = ay + dy * t1 - by;
        // EPS keeps a ray grazing exactly at the surface from counting as submerged.
        return Math.min(y0, y1) < height - EPS;
    }

    /**
     * Whether the segment's parametric span inside one cell actually intersects any of the cell's
     * collision boxes.
     */
    static boolean hitsShape(double[] boxes, int bx, int by, int bz,
                             double ax, double ay, double az, double dx, double dy, double dz,
                             double t0, double t1) {
        if (boxes == null) return false;
        // Trailing values that do not fill a whole box of six are ignored.
        for (int i = 0; i + 5 < boxes.length; i += 6) {
            // Boxes are relative to the cell and clamped to it, so no shape reaches into a neighbour.
            double lo0 = bx + clamp01(boxes[i]), lo1 = by + clamp01(boxes[i + 1]);
            double lo2 = bz + clamp01(boxes[i + 2]);
            double hi0 = bx + clamp01(boxes[i + 3]), hi1 = by + clamp01(boxes[i + 4]);
            double hi2 = bz + clamp01(boxes[i + 5]);
            // Flat or inverted boxes cannot be entered, so they are skipped.
            if (hi0 - lo0 < EPS || hi1 - lo1 < EPS || hi2 - lo2 < EPS) continue;

            double[] r = slab(ax, dx, lo0, hi0, t0, t1);
            if (r == null) continue;
            r = slab(ay, dy, lo1, hi1, r[0], r[1]);
            if (r == null) continue;
            r = slab(az, dz, lo2, hi2, r[0], r[1]);
            // Only an overlap of positive length blocks. A ray that merely touches a face or an
            // edge passes.
            if (r != null && r[1] - r[0] > EPS) return true;
        }
        return false;
    }

    /** Narrows {@code [lo, hi]} to the part of the ray inside one axis slab, or {@code null} if none. */
    private static double[] slab(double a, double d, double min, double max, double lo, double hi) {
        // For a ray parallel to this axis, it is inside only when strictly between the faces.
        // Lying on a face counts as outside.
        if (Math.abs(d) < 1.0e-12) {
            return a > min && a < max ? new double[] {lo, hi} : null;
        }
        double ta = (min - a) / d;
        double tb = (max - a) / d;
        // This intersects the incoming span with the slab's entry and exit, so successive calls
        // narrow the span across all three axes.
        double enter = Math.max(lo, Math.min(ta, tb));
        double exit = Math.min(hi, Math.max(ta, tb));
        return enter < exit ? new double[] {enter, exit} : null;
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
    }

    /**
     * The cast truncates toward zero, so negatives are corrected: -0.5 becomes 0 and then -1,
     * while -2.0 stays -2.
     */
    static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** A block as the model sees it. */
    public interface Voxels {
        byte kind(int x, int y, int z);

        /**
         * Collision boxes for a {@link #SHAPED} cell, relative to the cell, as consecutive
         * {@code minX,minY,minZ,maxX,maxY,maxZ}.
         */
        double[] shape(int x, int y, int z);

        /** Surface height of a {@link #LAVA} cell, relative to the cell's floor. */
        double fluidHeight(int x, int y, int z);
    }

    /**
     * How far a camera can move from the eye along a direction before the first opaque, leaf or
     * shaped cell, stopping 0.1 short of it; {@code max} when nothing is hit.
     */
    public static double cameraDistance(Voxels world, double ex, double ey, double ez,
                                        double dirX, double dirY, double dirZ, double max) {
        // The segment ends at max along dir, so t0 * max is the distance in units of dir's length.
        double bx = ex + dirX * max, by = ey + dirY * max, bz = ez + dirZ * max;
        double dx = bx - ex, dy = by - ey, dz = bz - ez;

        int x = floor(ex), y = floor(ey), z = floor(ez);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;

        double tMaxX = sx > 0 ? (x + 1 - ex) / dx : (sx < 0 ? (x - ex) / dx : INF);
        double tMaxY = sy > 0 ? (y + 1 - ey) / dy : (sy < 0 ? (y - ey) / dy : INF);
        double tMaxZ = sz > 0 ? (z + 1 - ez) / dz : (sz < 0 ? (z - ez) / dz : INF);
        double tDeltaX = sx != 0 ? (sx / dx) : INF;
        double tDeltaY = sy != 0 ? (sy / dy) : INF;
        double tDeltaZ = sz != 0 ? (sz / dz) : INF;

        double t0 = 0.0;
        for (int guard = 0; guard < 64; guard++) {
            // The eye's own cell never stops the camera.
            if (guard > 0) {
                byte k = world.kind(x, y, z);
                // Shaped cells stop the camera whatever their boxes are. Lava and SEE cells never
                // stop it.
                if (k == OPAQUE || k == LEAVES || k == SHAPED) {
                    // t0 is where the ray enters the blocking cell. For example, max 4 and t0 0.5
                    // give 2.0 - 0.1 = 1.9, floored at 0.
                    return Math.max(0.0, t0 * max - 0.1);
                }
            }
            double t1 = Math.min(Math.min(tMaxX, tMaxY), Math.min(tMaxZ, 1.0));
            if (t1 >= 1.0) return max;

            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += sx; t0 = tMaxX; tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += sy; t0 = tMaxY; tMaxY += tDeltaY;
            } else {
                z += sz; t0 = tMaxZ; tMaxZ += tDeltaZ;
            }
        }
        return max;
    }

    /**
     * The camera positions to test: the eye, the predicted eye if any, and in third person the
     * cameras behind and in front of the eye, pulled in before any wall and dropped when closer
     * than 0.3.
     */
    public static double[][] viewpoints(Voxels world, double[] eye, double[] predicted, double[] look,
                                        boolean thirdPerson) {
        // Four slots cover the eye, the predicted eye, the back camera and the front camera.
        double[][] out = new double[4][];
        int n = 0;
        out[n++] = eye;
        if (predicted != null) out[n++] = predicted;
        if (thirdPerson && look != null) {
            double back = cameraDistance(world, eye[0], eye[1], eye[2],
                    -look[0], -look[1], -look[2], CAMERA_DISTANCE);
            if (back > 0.3) {
                out[n++] = new double[] {eye[0] - look[0] * back, eye[1] - look[1] * back, eye[2] - look[2] * back};
            }
            double front = cameraDistance(world, eye[0], eye[1], eye[2],
                    look[0], look[1], look[2], CAMERA_DISTANCE);
            if (front > 0.3) {
                out[n++] = new double[] {eye[0] + look[0] * front, eye[1] + look[1] * front, eye[2] + look[2] * front};
            }
        }
        double[][] trimmed = new double[n][];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    /**
     * A lookahead eye position from the last observed motion, stopped before any wall and capped at
     * {@code maxShift} — or {@code null} when there is no previous position, the motion is too small
     * or implausibly large, or a wall is right in the way.
     */
    public static double[] predict(Voxels world, double[] eye, double[] prev,
                                   double ticks, double ahead, double maxShift) {
        if (prev == null) return null;
        // Values of ticks below 1 are raised to 1, which also avoids dividing by zero.
        double t = Math.max(1.0, ticks);
        // This is motion per tick scaled by the lookahead. For example, 0.4 moved over 2 ticks
        // with ahead 3 gives 0.6.
        double mx = (eye[0] - prev[0]) / t * ahead;
        double my = (eye[1] - prev[1]) / t * ahead;
        double mz = (eye[2] - prev[2]) / t * ahead;
        double len = Math.sqrt(mx * mx + my * my + mz * mz);
        // Tiny motion is not worth a viewpoint, and huge jumps are not real movement.
        if (len < 0.01 || len > 20.0) return null;
        double want = Math.min(len, maxShift);
        double ux = mx / len, uy = my / len, uz = mz / len;
        double free = cameraDistance(world, eye[0], eye[1], eye[2], ux, uy, uz, want);
        // A lookahead under 0.05 is too close to the eye to be worth a viewpoint.
        if (free < 0.05) return null;
        return new double[] {eye[0] + ux * free, eye[1] + uy * free, eye[2] + uz * free};
    }

    /**
     * A hitbox swept by its velocity over {@code ticks}, the sweep capped at {@code maxShift}, then
     * grown by {@code margin} (downward only when moving down).
     */
    public static double[] expand(double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ,
                                  double vx, double vy, double vz, double ticks, double maxShift,
                                  double margin) {
        double mx = vx * ticks, my = vy * ticks, mz = vz * ticks;
        double len = Math.sqrt(mx * mx + my * my + mz * mz);
        // Only the sweep is capped. For example, velocity 0.5 over 4 ticks is 2, and with maxShift
        // 1 it scales by k = 0.5 down to 1.
        if (len > maxShift && len > 0.0) { double k = maxShift / len; mx *= k; my *= k; mz *= k; }
        // Taking the min and max against the shifted bounds extends whichever side the motion
        // points to. The margin always grows the top and grows the bottom only when my < 0.
        return new double[] {
                Math.min(minX, minX + mx) - margin, Math.min(minY, minY + my) - (my < 0 ? margin : 0),
                Math.min(minZ, minZ + mz) - margin,
                Math.max(maxX, maxX + mx) + margin, Math.max(maxY, maxY + my) + margin,
                Math.max(maxZ, maxZ + mz) + margin};
    }

    /** Sample points of a box and an optional inner box, at full resolution. */
    public static double[][] points(double[] box, double[] inner) {
        return points(box, inner, false);
    }

    /**
     * Sample points: the box centre, the four inset corners at each height level (plus edge
     * midpoints for boxes wider than one block), and for {@code inner} its centre and corners.
     * {@code coarse} keeps only the bottom and top levels and the inner box's top corners.
     */
    public static double[][] points(double[] box, double[] inner, boolean coarse) {
        List<double[]> out = new ArrayList<>(48);
        double cx = (box[0] + box[3]) / 2.0, cy = (box[1] + box[4]) / 2.0, cz = (box[2] + box[5]) / 2.0;
        out.add(new double[] {cx, cy, cz});
        // Inset the corners slightly so they sit inside the box rather than on its faces.
        double ix = Math.min(0.03, (box[3] - box[0]) / 4.0), iy = Math.min(0.03, (box[4] - box[1]) / 4.0),
                iz = Math.min(0.03, (box[5] - box[2]) / 4.0);
        double x0 = box[0] + ix, x1 = box[3] - ix;
        double z0 = box[2] + iz, z1 = box[5] - iz;
        double y0 = box[1] + iy, y1 = box[4] - iy;
        // For example, a height of 1.8 gives a span of 1.74, so ceil(2.9) + 1 = 4 levels spaced
        // 0.58 apart, never more than LEVEL_STEP.
        int levels = coarse ? 2 : Math.max(2, (int) Math.ceil((y1 - y0) / LEVEL_STEP) + 1);
        boolean wide = !coarse && Math.max(box[3] - box[0], box[5] - box[2]) > 1.0;
        // Levels are added from the top down. Since visible() stops at the first clear ray, this
        // order decides which points use up the budget first.
        for (int i = levels - 1; i >= 0; i--) {
            double y = y0 + (y1 - y0) * i / (levels - 1);
            out.add(new double[] {x0, y, z0});
            out.add(new double[] {x1, y, z0});
            out.add(new double[] {x0, y, z1});
            out.add(new double[] {x1, y, z1});
            if (wide) {
                out.add(new double[] {cx, y, z0});
                out.add(new double[] {cx, y, z1});
                out.add(new double[] {x0, y, cz});
                out.add(new double[] {x1, y, cz});
            }
        }
        if (inner != null) {
            double fx0 = inner[0] + 0.02, fx1 = inner[3] - 0.02;
            double fy0 = inner[1] + 0.02, fy1 = inner[4] - 0.02;
            double fz0 = inner[2] + 0.02, fz1 = inner[5] - 0.02;
            out.add(new double[] {(fx0 + fx1) / 2.0, (fy0 + fy1) / 2.0, (fz0 + fz1) / 2.0});
            for (double x : new double[] {fx0, fx1})
                for (double yy : coarse ? new double[] {fy1} : new double[] {fy1, fy0})
                    for (double fz : new double[] {fz0, fz1}) out.add(new double[] {x, yy, fz});
        }
        return out.toArray(new double[0][]);
    }

    /**
     * @return {@code 1} a point is certainly visible, {@code 0} every ray from every viewpoint is
     * blocked (safe to hide), {@code -1} the budget ran out (safe only to not hide).
     */
    public static int visible(Voxels world, double[][] viewpoints, double[][] points, int[] budget) {
        // All points are tried from one viewpoint before the next, and the first clear ray ends
        // the search.
        for (double[] e : viewpoints) {
            for (double[] p : points) {
                // With no budget left, even the first ray is not attempted.
                if (budget != null && budget[0] <= 0) return -1;
                // clear() also answers true when the budget runs out, so check the budget first.
                boolean clear = clear(world, e[0], e[1], e[2], p[0], p[1], p[2], budget);
                // A negative budget here means clear() returned true only because it ran out, not
                // because it proved a gap, so the answer must be NO_BUDGET rather than VISIBLE.
                if (budget != null && budget[0] < 0) return -1;
                if (clear) return 1;
            }
        }
        return 0;
    }
}
