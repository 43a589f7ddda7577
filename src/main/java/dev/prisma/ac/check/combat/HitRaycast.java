package dev.prisma.ac.check.combat;

import dev.prisma.ac.platform.BlockWorld;

import java.util.ArrayList;
import java.util.List;

/**
 * Line-of-sight tests from the player's eyes to an entity hitbox or a block, against the blocks of the
 * world only. A ray counts as blocked only when both the collision and the outline trace hit a block
 * before the point and that block is a full cube.
 */
public final class HitRaycast {

    /**
     * UNKNOWN when nothing could be tested: no world, no input, or every eye inside a solid block.
     */
    public enum Result { VISIBLE, BLOCKED, UNKNOWN }

    // padding added around entity hitboxes
    private static final double HITBOX_MARGIN = 0.1;

    // the block that stopped the last blocked ray, or null
    private int[] lastBlocker;

    public int[] getLastBlocker() {
        return lastBlocker;
    }

    public Result testEntity(BlockWorld world, double footX, double footY, double footZ, double[] eyeHeights,
                             List<double[]> boxes, float yaw, float pitch) {
        lastBlocker = null;
        if (world == null || boxes.isEmpty()) return Result.UNKNOWN;
        double[] look = HitboxMath.look(yaw, pitch);
        boolean checked = false;
        // eyes inside a solid block are skipped
        for (double eyeHeight : eyeHeights) {
            double eyeX = footX, eyeY = footY + eyeHeight, eyeZ = footZ;
            if (eyeInsideBlock(world, eyeX, eyeY, eyeZ)) continue;
            checked = true;
            for (double[] box : boxes) {
                double[] padded = new double[] { box[0] - HITBOX_MARGIN, box[1] - HITBOX_MARGIN, box[2] - HITBOX_MARGIN,
                    box[3] + HITBOX_MARGIN, box[4] + HITBOX_MARGIN, box[5] + HITBOX_MARGIN };
                // An eye inside the padded box sees it without tracing.
                if (inside(eyeX, eyeY, eyeZ, padded)) return Result.VISIBLE;
                for (double[] point : entityPoints(eyeX, eyeY, eyeZ, look, padded)) {
                    if (clear(world, eyeX, eyeY, eyeZ, point, null)) return Result.VISIBLE;
                }
            }
        }
        return checked ? Result.BLOCKED : Result.UNKNOWN;
    }

    /** Whether any of the given points on the targeted block can be seen from one of the eyes. */
    public Result testBlock(BlockWorld world, double footX, double footY, double footZ, double[] eyeHeights,
                            int[] target, List<double[]> points) {
        lastBlocker = null;
        if (world == null || target == null || points.isEmpty()) return Result.UNKNOWN;
        boolean checked = false;
        for (double eyeHeight : eyeHeights) {
            double eyeX = footX, eyeY = footY + eyeHeight, eyeZ = footZ;
            if (eyeInsideBlock(world, eyeX, eyeY, eyeZ)) continue;
            checked = true;
            // an eye inside the target block sees it
            if ((int) Math.floor(eyeX) == target[0]
                && (int) Math.floor(eyeY) == target[1]
                && (int) Math.floor(eyeZ) == target[2]) return Result.VISIBLE;
            for (double[] point : points) {
                if (clear(world, eyeX, eyeY, eyeZ, point, target)) return Result.VISIBLE;
            }
        }
        return checked ? Result.BLOCKED : Result.UNKNOWN;
    }

    /**
     * Sample points on one face of a block: the face center, four inner corners, a 5x5 grid without its
     * center, and finally the block center.
     */
    public static List<double[]> facePoints(int bx, int by, int bz, int modX, int modY, int modZ) {
        List<double[]> out = new ArrayList<>(30);
        // 0.499 keeps the point just inside the face: modX 1 puts fx at bx + 0.999, modX -1 at bx
        // + 0.001.
        double fx = bx + 0.5 + modX * 0.499, fy = by + 0.5 + modY * 0.499, fz = bz + 0.5 + modZ * 0.499;
        out.add(new double[] { fx, fy, fz });
        double c = 0.4;
        for (double[] corner : new double[][] { { -c, -c }, { -c, c }, { c, -c }, { c, c } }) {
            out.add(onFace(fx, fy, fz, modX, modY, corner[0], corner[1]));
        }
        double[] ticks = { -0.49, -0.25, 0, 0.25, 0.49 };
        for (double a : ticks) {
            for (double b : ticks) {
                if (a == 0 && b == 0) continue; // center already added
                out.add(onFace(fx, fy, fz, modX, modY, a, b));
            }
        }
        out.add(new double[] { bx + 0.5, by + 0.5, bz + 0.5 });
        return out;
    }

    private static double[] onFace(double fx, double fy, double fz, int modX, int modY, double a, double b) {
        // The offsets go on the two axes other than the face normal; with no normal set they go on
        // x and y.
        if (modX != 0) return new double[] { fx, fy + a, fz + b };
        if (modY != 0) return new double[] { fx + a, fy, fz + b };
        return new double[] { fx + a, fy + b, fz };
    }

    /**
     * Whether any of the given rotations, from any eye, enters the target block within reach with a clear
     * line to the entry point.
     */
    public Result testLook(BlockWorld world, double footX, double footY, double footZ, double[] eyeHeights,
                           int[] target, List<float[]> rotations, double reach) {
        lastBlocker = null;
        if (world == null || target == null || rotations == null || rotations.isEmpty()) return Result.UNKNOWN;
        // The cell is grown slightly so rays grazing its edges still enter it.
        double md = 0.005;
        double[] cell = { target[0] - md, target[1] - md, target[2] - md,
            target[0] + 1 + md, target[1] + 1 + md, target[2] + 1 + md };
        boolean barrier = false;
        int[] blocker = null;
        for (float[] rotation : rotations) {
            double[] look = HitboxMath.look(rotation[0], rotation[1]);
            for (double eyeHeight : eyeHeights) {
                double eyeX = footX, eyeY = footY + eyeHeight, eyeZ = footZ;
                if (eyeInsideBlock(world, eyeX, eyeY, eyeZ)) continue;
                // rays that miss the cell or enter it beyond reach say nothing
                double entry = rayBoxEntry(eyeX, eyeY, eyeZ, look[0], look[1], look[2], cell);
                // rayBoxEntry stops at 8 blocks, so a reach beyond 8 finds nothing more.
                if (entry < 0 || entry > reach) continue;
                barrier = true;
                // A point just past the entry, inside the target cell, which clear ignores, so
                // only blocks before the face count.
                double[] beyond = { eyeX + look[0] * (entry + 0.01), eyeY + look[1] * (entry + 0.01), eyeZ + look[2] * (entry + 0.01) };
                if (clear(world, eyeX, eyeY, eyeZ, beyond, target)) {
                    // A visible ray clears any blocker left by earlier rays.
                    lastBlocker = null;
                    return Result.VISIBLE;
                }
                // Keeps the first blocker, since each later blocked ray overwrites lastBlocker.
                if (blocker == null) blocker = lastBlocker;
            }
        }
        lastBlocker = blocker;
        return barrier ? Result.BLOCKED : Result.UNKNOWN;
    }

    private static List<double[]> entityPoints(double eyeX, double eyeY, double eyeZ, double[] look, double[] box) {
        List<double[]> points = new ArrayList<>(16);
        double entry = rayBoxEntry(eyeX, eyeY, eyeZ, look[0], look[1], look[2], box);
        // Only when the look ray enters the box within 8 blocks; then at most 16 points are
        // returned.
        if (entry >= 0) points.add(new double[] { eyeX + look[0] * entry, eyeY + look[1] * entry, eyeZ + look[2] * entry });
        points.add(new double[] { clamp(eyeX, box[0], box[3]), clamp(eyeY, box[1], box[4]), clamp(eyeZ, box[2], box[5]) });
        double cx = (box[0] + box[3]) * 0.5, cz = (box[2] + box[5]) * 0.5;
        points.add(new double[] { cx, (box[1] + box[4]) * 0.5, cz });
        // near the top of the box
        points.add(new double[] { cx, box[4] - 0.15, cz });
        double margin = 0.05;
        double[] heights = { (box[1] + box[4]) * 0.5, box[4] - 0.15, box[1] + 0.15 };
        double[][] corners = { { box[0] + margin, box[2] + margin }, { box[0] + margin, box[5] - margin },
            { box[3] - margin, box[2] + margin }, { box[3] - margin, box[5] - margin } };
        for (double heightY : heights) {
            for (double[] c : corners) points.add(new double[] { c[0], heightY, c[1] });
        }
        return points;
    }

    private boolean clear(BlockWorld world, double eyeX, double eyeY, double eyeZ, double[] point, int[] ignore) {
        double dirX = point[0] - eyeX, dirY = point[1] - eyeY, dirZ = point[2] - eyeZ;
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // A point at the eye counts as visible.
        if (length < 0.0001) return true;
        dirX /= length;
        dirY /= length;
        dirZ /= length;
        // blocked only when both the collision and the outline trace are stopped and the block is a full cube
        int[] collider = obstruction(world.rayTrace(eyeX, eyeY, eyeZ, dirX, dirY, dirZ, length, true),
            eyeX, eyeY, eyeZ, length, ignore);
        // Either trace reaching the point without a block makes the ray clear.
        if (collider == null) return true;
        int[] outline = obstruction(world.rayTrace(eyeX, eyeY, eyeZ, dirX, dirY, dirZ, length, false),
            eyeX, eyeY, eyeZ, length, ignore);
        if (outline == null) return true;
        // Only the block from the first trace has to be a full cube.
        if (!fullCube(world, collider)) return true;
        lastBlocker = collider;
        return false;
    }

    /** Whether one of the block's collision boxes spans the whole cube. */
    private static boolean fullCube(BlockWorld world, int[] block) {
        for (double[] box : world.collisionBoxes(block[0], block[1], block[2])) {
            // 0.999 tolerates rounding in the box bounds.
            if (box[3] - box[0] > 0.999 && box[4] - box[1] > 0.999 && box[5] - box[2] > 0.999) return true;
        }
        return false;
    }

    /** The block hit before the point, other than the ignored one, or null. */
    private static int[] obstruction(double[] hit, double eyeX, double eyeY, double eyeZ, double length, int[] ignore) {
        if (hit == null) return null;
        // hit holds the hit point in [0..2] and the block coordinates in [3..5].
        int[] block = new int[] { (int) hit[3], (int) hit[4], (int) hit[5] };
        if (ignore != null && block[0] == ignore[0] && block[1] == ignore[1] && block[2] == ignore[2]) return null;
        double hitX = hit[0] - eyeX, hitY = hit[1] - eyeY, hitZ = hit[2] - eyeZ;
        // A hit within 0.05 of the point does not block, so the block at the sampled point itself
        // is not counted.
        if (Math.sqrt(hitX * hitX + hitY * hitY + hitZ * hitZ) >= length - 0.05) return null;
        return block;
    }

    private static boolean eyeInsideBlock(BlockWorld world, double x, double y, double z) {
        // floor rather than a plain cast, which would round negative coordinates toward zero.
        return world.isSolid((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Slab-method entry distance into an axis-aligned box, up to 8 blocks, -1 when the ray misses it. */
    public static double rayBoxEntry(double originX, double originY, double originZ, double dirX, double dirY, double dirZ, double[] box) {
        // tMin starts at 0, so a box behind the origin misses and an origin inside the box returns
        // 0. Distances are in units of the direction's length.
        double tMin = 0, tMax = 8;
        double[] origin = { originX, originY, originZ }, direction = { dirX, dirY, dirZ };
        for (int axis = 0; axis < 3; axis++) {
            double min = box[axis], max = box[axis + 3];
            // A ray parallel to a slab hits only if the origin lies within it.
            if (Math.abs(direction[axis]) < 1.0e-9) {
                if (origin[axis] < min || origin[axis] > max) return -1;
                continue;
            }
            double t1 = (min - origin[axis]) / direction[axis];
            double t2 = (max - origin[axis]) / direction[axis];
            if (t1 > t2) { double swap = t1; t1 = t2; t2 = swap; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return -1;
        }
        return tMin;
    }

    private static boolean inside(double x, double y, double z, double[] box) {
        return x >= box[0] && x <= box[3] && y >= box[1] && y <= box[4] && z >= box[2] && z <= box[5];
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }
}
