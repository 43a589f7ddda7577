/*
 * Measures how far a view ray passes from an axis-aligned box, and turns yaw and pitch into a
 * direction vector. miss grows the box by the margin and returns zero when HitRaycast reports a
 * non-negative entry. Otherwise it searches along the ray for the point closest to the grown box
 * and returns that distance.
 */
package dev.prisma.ac.check.combat;

public final class HitboxMath {

    private HitboxMath() {}

    public static double miss(double ox, double oy, double oz, double dx, double dy, double dz,
                              double[] box, double margin, double maxT) {
        double[] b = { box[0] - margin, box[1] - margin, box[2] - margin,
                       box[3] + margin, box[4] + margin, box[5] + margin };
        if (HitRaycast.rayBoxEntry(ox, oy, oz, dx, dy, dz, b) >= 0.0) {
            return 0.0;
        }
        double lo = 0.0;
        double hi = maxT;
        // Ternary search works here because distance to a box is convex along a line. Each pass
        // keeps two thirds of the range, so 60 passes shrink it to about 2.7e-11 of maxT.
        for (int i = 0; i < 60; i++) {
            double m1 = lo + (hi - lo) / 3.0;
            double m2 = hi - (hi - lo) / 3.0;
            if (distance(ox + dx * m1, oy + dy * m1, oz + dz * m1, b)
                    <= distance(ox + dx * m2, oy + dy * m2, oz + dz * m2, b)) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        double t = (lo + hi) / 2.0;
        return distance(ox + dx * t, oy + dy * t, oz + dz * t, b);
    }

    public static double[] look(float yaw, float pitch) {
        double rad = Math.toRadians(yaw);
        double prad = Math.toRadians(pitch);
        // Takes degrees: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0, 0), and pitch 90
        // gives (0, -1, 0), so positive pitch looks down.
        return new double[] {
                -Math.sin(rad) * Math.cos(prad),
                -Math.sin(prad),
                Math.cos(rad) * Math.cos(prad) };
    }

    private static double distance(double x, double y, double z, double[] b) {
        // Per axis this is the gap outside the box, clamped to zero, so a point inside the box
        // gives 0.
        double ex = Math.max(Math.max(b[0] - x, 0.0), x - b[3]);
        double ey = Math.max(Math.max(b[1] - y, 0.0), y - b[4]);
        double ez = Math.max(Math.max(b[2] - z, 0.0), z - b[5]);
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }
}
