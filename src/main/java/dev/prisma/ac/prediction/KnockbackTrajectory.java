package dev.prisma.ac.prediction;

/**
 * Simulator of a player's knocked-back trajectory. All collision work is
 * delegated to the injected {@link Collider}; this class owns only the
 * per-tick integrator and the stop conditions.
 */
public final class KnockbackTrajectory {

    /** Horizontal decay on the first tick when starting on the ground. */
    public static final double GROUND_DECAY = 0.546;

    /** Horizontal decay when airborne. */
    public static final double AIR_DECAY = 0.91;

    /** The injected world queries the simulator needs. */
    public interface Collider {
        /** Clip a one-axis move of the box against the world's geometry,
         *  returning the allowed movement along that axis. */
        double clip(double[] box, int axis, double delta);
        /** Whether the AABB {minX,minY,minZ,maxX,maxY,maxZ} overlaps the world's geometry. */
        boolean collides(double[] box);
        /** Whether the AABB touches a special block that ends the trajectory. */
        boolean special(double[] box);
    }

    /** A predicted end-state of a knocked-back trajectory. */
    public static final class State {
        public final double x, y, z;
        public final double vx, vy, vz;
        public final int ticks;
        /** True when the trajectory ended by landing or touching a special block. */
        public final boolean stopped;
        State(double x, double y, double z, double vx, double vy, double vz,
              int ticks, boolean stopped) {
            this.x = x; this.y = y; this.z = z;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.ticks = ticks; this.stopped = stopped;
        }
    }

    private KnockbackTrajectory() {}

    /**
     * Simulate the trajectory for up to {@code maxTicks}.
     *
     * @param w              world queries
     * @param px,py,pz       starting position
     * @param vx,vy,vz       starting velocity
     * @param startedOnGround whether the player was grounded at the knockback tick
     * @param width,height   the entity's bounding box footprint
     * @param gravity        per-tick gravity
     * @param minTicks       ticks to simulate when not running until landing
     * @param maxTicks       hard tick cap
     * @param untilLanding   instead of capping at {@code minTicks}, keep
     *                       simulating up to {@code maxTicks} until the entity lands
     * @return the predicted end state, or {@code null} when the starting box
     *         already collides
     */
    public static State simulate(Collider w,
            double px, double py, double pz,
            double vx, double vy, double vz,
            boolean startedOnGround, double width, double height,
            double gravity, int minTicks, int maxTicks,
            boolean untilLanding) {
        double half = width / 2.0;
        // The box is centred on x and z with y at the feet. For example, a width of 0.6 spans ±0.3
        // around px.
        double[] bb = new double[]{px - half, py, pz - half,
                                   px + half, py + height, pz + half};
        if (w.collides(bb)) {
            return null; // not in open air at the knockback tick → can't simulate
        }
        // With untilLanding the loop runs up to maxTicks; otherwise it runs up to min(maxTicks,
        // max(1, minTicks)), and never fewer than 1 tick. For example, minTicks 0 with maxTicks 10
        // gives 1, and minTicks 5 with maxTicks 3 gives 3.
        int cap = Math.max(1, Math.min(maxTicks, untilLanding
                ? maxTicks : Math.max(1, minTicks)));

        for (int t = 1; t <= cap; t++) {
            // A copy is needed because shift() mutates bb in place, and a special-block hit rolls
            // back to this box.
            double[] pre = bb.clone(); // position before this tick's move

            // Vertical clip first.
            double dy = w.clip(bb, 1, vy);
            shift(bb, 0, dy, 0);

            // Horizontal: clip the larger axis first.
            double dx, dz;
            // The second axis is clipped from the box already moved along the first axis, so the
            // order changes the result at corners. When |vx| equals |vz|, X is clipped first.
            if (Math.abs(vx) < Math.abs(vz)) {
                dz = w.clip(bb, 2, vz); shift(bb, 0, 0, dz);
                dx = w.clip(bb, 0, vx); shift(bb, dx, 0, 0);
            } else {
                dx = w.clip(bb, 0, vx); shift(bb, dx, 0, 0);
                dz = w.clip(bb, 2, vz); shift(bb, 0, 0, dz);
            }

            // Touching a special block ends the trajectory at the previous position.
            if (w.special(bb)) {
                // This tick's move is discarded, so only t - 1 ticks count and the velocity is
                // reported as zero.
                return state(pre, half, 0, 0, 0, t - 1, true);
            }

            // A downward clamp means we reached a floor: stop at the resting position.
            boolean grounded = vy < 0 && dy != vy;
            if (grounded) {
                return state(bb, half, 0, 0, 0, t, true);
            }
            // Exact comparison works because clip() returns delta unchanged when nothing blocks
            // it. A blocked axis loses its velocity. A ceiling hit zeroes vy without ending the
            // trajectory.
            if (dy != vy) vy = 0;
            if (dx != vx) vx = 0;
            if (dz != vz) vz = 0;

            // Gravity and drag, then the horizontal decay.
            vy = (vy - gravity) * 0.98;
            // The ground decay applies only on tick 1, and only when the trajectory started
            // grounded. For example, vx 0.4 becomes 0.2184 under ground decay, versus 0.364 in
            // air.
            double hd = (t == 1 && startedOnGround) ? GROUND_DECAY : KnockbackTrajectory.AIR_DECAY;
            vx *= hd; vz *= hd;
        }
        // The cap was reached in the air: stopped is false, and the velocity carried is the
        // post-decay value for the next tick.
        return state(bb, half, vx, vy, vz, cap, false);
    }

    private static State state(double[] bb, double half,
            double vx, double vy, double vz, int ticks, boolean stopped) {
        // Converts the min corner back to the centre (x = minX + half). y stays at the feet.
        return new State(bb[0] + half, bb[1], bb[2] + half, vx, vy, vz, ticks, stopped);
    }

    private static void shift(double[] bb, double dx, double dy, double dz) {
        bb[0] += dx; bb[3] += dx;
        bb[1] += dy; bb[4] += dy;
        bb[2] += dz; bb[5] += dz;
    }

    /**
     * Per-axis swept clip of {@code bb} against one solid box
     * {cx0,cy0,cz0,cx1,cy1,cz1}, for callers implementing {@link Collider}.
     * Clamps {@code delta} to the blocking distance, or returns it unchanged
     * when it clears.
     */
    public static double clipAgainst(double[] bb, int axis, double delta,
            double cx0, double cy0, double cz0,
            double cx1, double cy1, double cz1) {
        // The tolerance lets a box resting on a face, or sitting up to 1e-7 past it from rounding,
        // still count as being on the near side.
        final double eps = 1.0E-7;
        // The overlap on the other two axes is strict, so a box merely touching the solid box's
        // side is not blocked.
        boolean pin0 = bb[0] < cx1 && bb[3] > cx0;
        boolean pin1 = bb[1] < cy1 && bb[4] > cy0;
        boolean pin2 = bb[2] < cz1 && bb[5] > cz0;
        if (axis == 0 && pin1 && pin2) {
            // Moving in +x is clamped only when the box starts at or before the near face. For
            // example, maxX 0.7, cx0 1.0 and delta 0.5 give 0.3. A box already overlapping along
            // the axis passes unchanged.
            if (delta > 0 && bb[3] <= cx0 + eps) delta = Math.min(delta, cx0 - bb[3]);
            else if (delta < 0 && bb[0] >= cx1 - eps) delta = Math.max(delta, cx1 - bb[0]);
        } else if (axis == 1 && pin0 && pin2) {
            if (delta > 0 && bb[4] <= cy0 + eps) delta = Math.min(delta, cy0 - bb[4]);
            else if (delta < 0 && bb[1] >= cy1 - eps) delta = Math.max(delta, cy1 - bb[1]);
        } else if (axis == 2 && pin0 && pin1) {
            if (delta > 0 && bb[5] <= cz0 + eps) delta = Math.min(delta, cz0 - bb[5]);
            else if (delta < 0 && bb[2] >= cz1 - eps) delta = Math.max(delta, cz1 - bb[2]);
        }
        return delta;
    }
}
