/*
 * Judges each move of a seated boat by replaying it against a cached collision snapshot of the
 * world. Tracker.step keeps the last position and move, then hands each new move to judge. judge
 * builds the boat box at the previous position and lets scan reject cells the model does not
 * cover. It classifies the medium with where, collects candidate starting speeds with starts, and
 * lets tick predict one position per thrust for each start. The closest prediction within
 * tolerance is accepted and becomes the carried speed. Otherwise the move goes to a speed-bound
 * check, a warm-up miss or a flag, and snapshot builds the world region needed for the next move.
 */
package dev.prisma.ac.physics;

import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Physics of the boat the player is seated in.
 *
 * Each move of the boat is replayed from the speeds it may carry, once for every thrust
 * a client can apply, and the claimed position is compared with the closest prediction.
 */
public final class BoatPhysics {

    /**
     * 11/16 = 0.6875, so the boat box is 1.375 blocks wide on both horizontal axes.
     */
    public final static double HALF_WIDTH = 11.0D / 16.0D;
    /**
     * 9/16 = 0.5625 blocks. It is also the divisor that turns the depth of water above the box
     * bottom into buoyancy in tick.
     */
    public final static double HEIGHT = 9.0D / 16.0D;
    /**
     * Float copy used for the landing target in tick, where the water surface also comes back as a
     * float.
     */
    private final static float HEIGHT_F = (float) HEIGHT;
    private final static double WIDTH = 2.0D * HALF_WIDTH;
    /**
     * Largest distance in blocks between claimed and predicted position that still counts as a
     * match; blind compares its excess against it too.
     */
    public final static double TOLERANCE = 0.001D;
    /**
     * Misses tolerated after the carried speed is lost. Starting from 3, the misses at warm 3, 2
     * and 1 return warming verdicts, and the fourth miss in a row flags.
     */
    public final static int WARMUP = 3;

    /** Thrust values a client can feed the boat. */
    private final static float[] THRUSTS = {0.04F, 0.035F, 0.005F, 0.0F, -0.005F};
    /**
     * Degrees to radians, applied to the yaw before the quantised sine and cosine.
     */
    private final static float RAD = (float) (Math.PI / 180.0D);

    /** Bounds for a move that could not be replayed: the most a boat can gain in one tick. */
    public final static double BLIND_PUSH = 0.05399999910593033D;
    /**
     * Factor applied to the previous horizontal speed when bounding a move that was not replayed.
     */
    public final static float BLIND_FRICTION = 0.989F;
    /**
     * Extra margin added to that bound on top of BLIND_PUSH.
     */
    private final static double BLIND_SLACK = 5.0E-4D;

    /** How far ahead, and with what margin, the world snapshot is taken around the boat. */
    private final static double SNAPSHOT_AHEAD = 16.0D;
    /**
     * Added to HALF_WIDTH (0.6875 + 0.12 = 0.8075, the side margin in snapshot) and to the
     * vertical margins of the snapshot box.
     */
    private final static double SNAPSHOT_SLACK = 0.12D;

    /**
     * Medium codes held in Where.status. where tries the under-water codes first, then WATER, then
     * LAND, and falls back to AIR.
     */
    private final static int LAND = 0, WATER = 1, UNDER = 2, AIR = 3, UNDER_FLOWING = 4;

    /**
     * Not instantiable; all state lives in Tracker instances.
     */
    private BoatPhysics() {
    }

    /** Something in the move made the verdict not worth rendering. */
    private static final class Skip extends RuntimeException {
        /**
         * True makes judge drop the carried speed and restart warm-up via lose. False lets judge
         * fall through to the blind speed bound.
         */
        final boolean foreign;

        Skip(String reason, boolean foreign) {
            // Stack trace writing and suppression are both disabled, so creating one of these
            // costs no stack walk.
            super(reason, null, false, false);
            this.foreign = foreign;
        }
    }

    /**
     * Speed a boat is believed to carry into the next tick. lastYd is the vertical move asked in
     * the tick that produced it, and wasInAir records whether that tick ran in AIR; tick uses both
     * for the landing-on-water case.
     */
    private static final class Carry {
        double vx, vy, vz, lastYd;
        boolean wasInAir;

        Carry(double vx, double vy, double vz, double lastYd, boolean wasInAir) {
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.lastYd = lastYd;
            this.wasInAir = wasInAir;
        }
    }

    /**
     * Medium of the box at the previous position. waterLevel is the highest water top for WATER
     * and the box top for the under-water codes. landFriction is set only for LAND.
     */
    private static final class Where {
        int status;
        double waterLevel;
        float landFriction;
    }

    /** Result of one move, ready to be turned into a human explanation and its evidence. */
    public static final class Verdict {
        /**
         * judged is false only for skipped verdicts. flag marks a failure with excess set, warming
         * a tolerated miss, and blind a result from the speed bound without a replay.
         */
        public final boolean judged, flag, warming, blind;
        /** Distance of the closest prediction from the claimed position, in blocks; NaN when not replayed. */
        public final double offset;
        /** Distance past the tolerance when flagged; zero otherwise. */
        public final double excess;
        /** Thrust value of the closest prediction; NaN when not replayed. */
        public final float thrust;
        public final String reason;

        private Verdict(boolean judged, boolean flag, boolean warming, boolean blind,
                        double offset, double excess, float thrust, String reason) {
            this.judged = judged;
            this.flag = flag;
            this.warming = warming;
            this.blind = blind;
            this.offset = offset;
            this.excess = excess;
            this.thrust = thrust;
            this.reason = reason;
        }

        /**
         * Skipped verdicts carry no offset, excess or thrust; the reason says why.
         */
        private static Verdict skipped(String reason) {
            return new Verdict(false, false, false, false, Double.NaN, 0.0D, Float.NaN, reason);
        }
    }

    /**
     * Stateful per-boat validator.
     *
     * After any move that could not be followed, the speed the boat carries is unknown and
     * a few moves are allowed to miss before flagging again.
     */
    public static final class Tracker {

        /**
         * Compared with the prediction offset in judge and with the bound excess in blind.
         */
        private final double tolerance;

        /**
         * Last accepted coordinates; every move is measured from here.
         */
        private boolean placed;
        private double px, py, pz;

        /**
         * Last move, used as the fallback speed in starts and blind; only valid once moved is
         * true.
         */
        private boolean moved;
        private double dx, dy, dz;

        /**
         * certain holds the carry of the last accepted prediction, or null when unknown. warm
         * counts the misses still tolerated, and foreign records that the last loss came from
         * lose.
         */
        private Carry certain;
        private int warm;
        private boolean foreign;

        /** Whether currents and bubble columns are simulated rather than skipped. */
        private boolean forces = true;

        /** Why some starting speeds could not be reconstructed. */
        private String startDoubt;

        public Tracker() {
            this(BoatPhysics.TOLERANCE);
        }

        public Tracker(double tolerance) {
            this.tolerance = tolerance;
        }

        /** Forgets the position and the carried speed. */
        public void reset() {
            // The forces setting and startDoubt are left as they are.
            placed = false;
            moved = false;
            certain = null;
            warm = 0;
            foreign = false;
        }

        /** Sets whether the next steps simulate currents and bubble columns. */
        public void forces(boolean known) {
            this.forces = known;
        }

        /**
         * Judges one boat position against the current snapshot of the world. A non-null
         * explanation skips the move and drops the carried speed.
         */
        public Verdict step(double x, double y, double z, float yaw,
                            CollisionSnapshot snapshot, long now, long hold,
                            String explanation) {
            // A sum is NaN or infinite whenever any coordinate is, so one test covers all three;
            // coordinates whose finite sum overflows are rejected as well.
            if (Double.isNaN(x + y + z) || Double.isInfinite(x + y + z) ||
                    Float.isNaN(yaw) || Float.isInfinite(yaw)) {
                reset();
                return Verdict.skipped(Lang.t("posizione non valida", "invalid position"));
            }
            // The first valid position only seeds px, py, pz; with no move yet there is nothing to
            // judge.
            if (!placed) {
                placed = true;
                px = x;
                py = y;
                pz = z;
                return Verdict.skipped(Lang.t("primo pacchetto", "first packet"));
            }
            // Claimed move from the previous position; it becomes dx, dy, dz for the next call
            // whatever the verdict.
            double mx = x - px, my = y - py, mz = z - pz;
            Verdict verdict;
            // An outside explanation wins over a missing snapshot, and both over the first move;
            // each drops the carried speed.
            if (explanation != null) {
                verdict = lose(explanation, true);
            } else if (snapshot == null) {
                verdict = lose(Lang.t("nessuna fotografia del mondo", "no world snapshot"), true);
            } else if (!moved) {
                // Without a previous move there is no speed to start from.
                verdict = lose(Lang.t("primo spostamento", "first move"), true);
            } else {
                verdict = judge(mx, my, mz, yaw, snapshot, now, hold);
            }
            // Stored after judging because judge and the helpers it calls read px, py, pz and dx,
            // dy, dz as the previous state.
            px = x;
            py = y;
            pz = z;
            dx = mx;
            dy = my;
            dz = mz;
            moved = true;
            return verdict;
        }

        /** Drops the carried speed and starts warming up again. */
        private Verdict lose(String reason, boolean foreignCause) {
            // Every skip reached here is marked foreign, so the next blind check will not flag.
            certain = null;
            warm = WARMUP;
            foreign = foreignCause;
            return Verdict.skipped(reason);
        }

        /**
         * Replays the move from the previous position. Any start or thrust within tolerance
         * accepts it; otherwise the result depends on whether some part could not be
         * reconstructed.
         */
        private Verdict judge(double mx, double my, double mz, float yaw,
                              CollisionSnapshot snapshot, long now,
                              long hold) {
            double[] box = box(px, py, pz);
            // Yaw 0 gives sin 0 and cos 1, so thrust pushes along +z. Yaw 90 gives sin -1, so a
            // thrust of 0.04 adds -0.04 to x.
            float sin = sin(-yaw * RAD), cos = cos(yaw * RAD);
            Carry best = null;
            double bestOffset = Double.MAX_VALUE;
            float bestThrust = Float.NaN;
            String foreignReason = null;
            try {
                // With forces off, env stays null; tick then skips WorldForces.push, and starts
                // skips the bubble check.
                CollisionSnapshot view = forces ? snapshot.bubbleView() : snapshot;
                PlayerPhysics.Env env = forces ? BoatPhysics.env(now, hold) : null;
                // scan runs first so that uncovered or out-of-model cells throw Skip before where
                // and tick read them.
                boolean columns = BoatPhysics.scan(box, mx, my, mz, view, now, hold,
                        forces);
                Where where = where(box, view, forces);
                // Shared buffers, overwritten by each tick call: out holds one carry per thrust
                // and at holds three coordinates per thrust.
                Carry[] out = new Carry[THRUSTS.length];
                double[] at = new double[THRUSTS.length * 3];
                // Every believable starting speed is replayed with every thrust; the closest wins.
                List<Carry> starts = starts(where, view, env);
                // Set by starts; a doubt about some starts keeps a miss from being flagged, even
                // when other starts were replayed.
                foreignReason = startDoubt;
                // With a known carry this is one start; otherwise up to eight, or sixteen in
                // water.
                for (Carry start : starts) {
                    try {
                        // tick works from the previous position and box, not the claimed one; each
                        // start overwrites out and at.
                        tick(px, py, pz, box, where, start, sin, cos, view, env, columns, out, at);
                    } catch (PlayerPhysics.OutOfModel e) {
                        // This start is dropped, but its reason keeps a later miss from flagging.
                        foreignReason = e.getMessage();
                        continue;
                    }
                    for (int i = 0; i < THRUSTS.length; i++) {
                        // The claimed position is px + mx; each of the five thrust predictions is
                        // checked against it.
                        double ox = px + mx - at[i * 3];
                        double oy = py + my - at[i * 3 + 1];
                        double oz = pz + mz - at[i * 3 + 2];
                        double offset = Math.sqrt(ox * ox + oy * oy + oz * oz);
                        // Strict comparison, so on a tie the earlier start and the earlier thrust
                        // in THRUSTS are kept.
                        if (offset < bestOffset) {
                            bestOffset = offset;
                            best = out[i];
                            bestThrust = THRUSTS[i];
                        }
                    }
                }
            } catch (Skip e) {
                // A foreign Skip ends judging without the speed bound.
                if (e.foreign) {
                    return lose(e.getMessage(), true);
                }
                // Non-foreign skips and model gaps force the blind path by resetting bestOffset.
                foreignReason = e.getMessage();
                bestOffset = Double.MAX_VALUE;
            } catch (PlayerPhysics.OutOfModel e) {
                // bestOffset is reset even if some start was already replayed, so a partial match
                // is discarded.
                foreignReason = e.getMessage();
                bestOffset = Double.MAX_VALUE;
            }
            // Accepted. best can be null when the bubble step failed for that thrust; then the
            // position still matches, but warm-up restarts because no speed can be carried.
            if (bestOffset <= tolerance) {
                certain = best;
                warm = best != null ? 0 : WARMUP;
                foreign = false;
                return new Verdict(true, false, false, false, bestOffset, 0.0D, bestThrust, null);
            }
            // Any recorded doubt sends a miss to blind rather than to a flag.
            if (foreignReason != null) {
                // Something was not reconstructed: only an upper bound on speed can be checked.
                return blind(mx, mz, foreignReason);
            }
            // No start reached the claimed position and nothing was in doubt, so the carried speed
            // is dropped.
            certain = null;
            foreign = false;
            // While warm is positive the miss is only reported as warming and the counter is
            // lowered.
            if (warm > 0) {
                warm--;
                return new Verdict(true, false, true, false, bestOffset, 0.0D, bestThrust,
                        Lang.t("velocita' ancora da ritrovare", "speed still being found"));
            }
            // The excess is the offset past tolerance; an offset of 0.004 with the default
            // tolerance gives 0.003.
            return new Verdict(true, true, false, false, bestOffset, bestOffset - tolerance,
                    bestThrust, Lang.t("la barca non e' dove la porta la sua fisica",
                            "the boat is not where its physics takes it"));
        }

        /** Without a replay, only flags a horizontal move faster than any boat could make. */
        private Verdict blind(double mx, double mz, String foreignReason) {
            // Read before foreign is cleared below: a bound after a foreign loss reports, but
            // never flags.
            boolean trusted = !foreign;
            // The carried speed when known, otherwise the length of the last horizontal move.
            double speed = certain != null ? Math.sqrt(certain.vx * certain.vx + certain.vz * certain.vz)
                    : Math.sqrt(dx * dx + dz * dz);
            // Example: a last move of 0.3 gives a bound of 0.3 * 0.989 + 0.0005 + 0.054 ≈ 0.3512,
            // so a move of 0.36 is over by about 0.0088 and flags.
            double over = Math.sqrt(mx * mx + mz * mz) -
                    (speed * BLIND_FRICTION + BLIND_SLACK + BLIND_PUSH);
            // The speed is unknown after any bound check, so warm-up always restarts.
            certain = null;
            warm = WARMUP;
            foreign = false;
            if (trusted && over > tolerance) {
                return new Verdict(true, true, false, true, Double.NaN, over, Float.NaN,
                        Lang.t("piu' veloce di qualunque barca", "faster than any boat"));
            }
            return Verdict.skipped(foreignReason);
        }

        /**
         * Builds the candidate starting speeds; startDoubt is rebuilt on every call.
         */
        private List<Carry> starts(Where where, CollisionSnapshot snapshot, PlayerPhysics.Env env) {
            this.startDoubt = null;
            List<Carry> list = new ArrayList<>();
            if (certain != null) {
                // Speed already known from the last judged move.
                list.add(certain);
                return list;
            }
            // Otherwise each axis of the last move is tried both as carried speed and as zero.
            double fx = px - dx, fy = py - dy, fz = pz - dz;
            boolean columns = false;
            // Only with forces on: checks whether bubble columns were near the last move; a model
            // gap leaves no starts at all.
            if (env != null) {
                try {
                    PlayerPhysics.Move last = new PlayerPhysics.Move(
                            fx, fy, fz, px, py, pz, dx, dz, true);
                    columns = WorldForces.bubbleNear(last, WIDTH, HEIGHT, snapshot);
                } catch (PlayerPhysics.OutOfModel e) {
                    startDoubt = e.getMessage();
                    // Empty list plus a doubt: judge has nothing to replay and goes to blind.
                    return list;
                }
            }
            // Each nonzero axis tries both the last move and zero. Example: dx 0.2, dy 0, dz -0.1
            // gives xs {0.2, 0}, ys {0} and zs {-0.1, 0}, four carries.
            double[] xs = dx == 0.0D ? new double[]{0.0D} : new double[]{dx, 0.0D};
            double[] ys = dy == 0.0D ? new double[]{0.0D} : new double[]{dy, 0.0D};
            double[] zs = dz == 0.0D ? new double[]{0.0D} : new double[]{dz, 0.0D};
            boolean wet = where.status == WATER || where.status == UNDER ||
                    where.status == UNDER_FLOWING;
            for (double vx : xs) for (double vy : ys) for (double vz : zs) {
                // lastYd is the last vertical move, so the landing check in tick can look back up
                // through it.
                Carry c = new Carry(vx, vy, vz, dy, false);
                if (columns) {
                    try {
                        // Bubble columns reshape the vertical speed after the last move, so it is
                        // replayed from fx, fy, fz before use.
                        c.vy = afterMove(c.vy, fx, fy, fz, px, py, pz, dx, dz, true,
                                fx, fy, fz, snapshot, env);
                    } catch (PlayerPhysics.OutOfModel e) {
                        startDoubt = e.getMessage();
                        // Only this combination is dropped; the doubt remains for judge.
                        continue;
                    }
                }
                list.add(c);
                // Water at the box bottom or top adds a copy marked as coming from the air, so
                // tick also tries the landing branch.
                if (wet) {
                    // Also the copy that was in the air and is now landing on water.
                    list.add(new Carry(c.vx, c.vy, c.vz, dy, true));
                }
            }
            return list;
        }
    }

    /**
     * Advances one start by one tick and writes one predicted position and one resulting carry for
     * each thrust into at and out.
     */
    private static void tick(double x, double y, double z, double[] box, Where where,
                             Carry start, float sin, float cos,
                             CollisionSnapshot snapshot, PlayerPhysics.Env env, boolean columns,
                             Carry[] out, double[] at) {
        double vx = start.vx, vy = start.vy, vz = start.vz;
        // Kept apart: the landing below may move y.
        double startY = y;
        // With forces on, the world forces change the start speed before the medium rules below.
        if (env != null) {
            PlayerPhysics.State state = new PlayerPhysics.State();
            state.x = x;
            state.y = y;
            state.z = z;
            state.vx = vx;
            state.vy = vy;
            state.vz = vz;
            WorldForces.push(state, WIDTH, HEIGHT, snapshot, env, true);
            vx = state.vx;
            vy = state.vy;
            vz = state.vz;
        }
        int status = where.status;
        // Landing applies only when the previous tick ran in the air and the box is now in or
        // under water.
        if (start.wasInAir && status != AIR && status != LAND) {
            // Coming down from the air onto water: lifted to the surface if there is room.
            double target = waterLevelAbove(box, start.lastYd, snapshot, env != null) - HEIGHT_F + 0.101D;
            // The lift is taken only if the box fits at the target height; otherwise y and vy
            // stay, but the status still becomes WATER.
            if (!PlayerPhysics.anyIntersects(PlayerPhysics.moved(box, 0.0D, target - y, 0.0D),
                    snapshot)) {
                y = target;
                box = box(x, y, z);
                vy = 0.0D;
            }
            status = WATER;
        } else {
            // Gravity and friction defaults are replaced below by the values of the medium.
            double gravity = -0.04D, buoyancy = 0.0D;
            float friction = 0.05F;
            if (status == WATER) {
                // Depth of the surface above the box bottom over the box height. Example: a
                // surface 0.2 above gives 0.3556, and vy becomes (-0.04 + 0.3556 * 0.0615) * 0.75
                // ≈ -0.0136.
                buoyancy = (where.waterLevel - y) / HEIGHT;
                friction = 0.9F;
            } else if (status == UNDER_FLOWING) {
                // Under falling or partial water, gravity is much weaker and no buoyancy is added.
                gravity = -0.0007D;
                friction = 0.9F;
            } else if (status == UNDER) {
                // Fixed lift under still water, with friction halved compared with the surface.
                buoyancy = 0.009999999776482582D;
                friction = 0.45F;
            } else if (status == AIR) {
                friction = 0.9F;
            } else if (status == LAND) {
                // Average from groundFriction, which is only positive when where chose LAND.
                friction = where.landFriction;
            }
            vx *= friction;
            vy += gravity;
            vz *= friction;
            // For WATER with the surface at or below the box bottom, buoyancy is not positive and
            // vy keeps only gravity.
            if (buoyancy > 0.0D) {
                vy = (vy + buoyancy * 0.061538461538461535D) * 0.75D;
            }
        }
        for (int i = 0; i < THRUSTS.length; i++) {
            float thrust = THRUSTS[i];
            // Thrust acts horizontally along the yaw; the vertical speed is the same for all five
            // thrusts.
            double mx = vx + sin * thrust;
            double my = vy;
            double mz = vz + cos * thrust;
            double cx = 0.0D, cy = 0.0D, cz = 0.0D;
            // A zero move skips the collision query and stays at zero.
            if (mx != 0.0D || my != 0.0D || mz != 0.0D) {
                double[] hit = PlayerPhysics.collideWithShapes(mx, my, mz, box,
                        PlayerPhysics.shapesIn(PlayerPhysics.expandTowards(box, mx, my, mz),
                                snapshot, false));
                cx = hit[0];
                cy = hit[1];
                cz = hit[2];
            }
            double done = cx * cx + cy * cy + cz * cz;
            double wanted = mx * mx + my * my + mz * mz;
            // A move blocked down to almost nothing leaves the boat where it was.
            boolean moves = done > 1.0E-7D || wanted - done < 1.0E-7D;
            at[i * 3] = moves ? x + cx : x;
            at[i * 3 + 1] = moves ? y + cy : y;
            at[i * 3 + 2] = moves ? z + cz : z;
            // Horizontal blocking allows a 1e-5 difference, vertical blocking needs exact
            // equality; a blocked axis carries zero speed.
            boolean hitX = !equal(mx, cx), hitZ = !equal(mz, cz);
            boolean hitY = my != cy;
            Carry carry = new Carry(hitX ? 0.0D : mx, hitY ? 0.0D : my, hitZ ? 0.0D : mz,
                    my, status == AIR);
            // The bubble step runs on the carry after the move; a model gap leaves this thrust's
            // position comparable but with no carry.
            if (columns) {
                try {
                    carry.vy = afterMove(carry.vy, x, y, z,
                            at[i * 3], at[i * 3 + 1], at[i * 3 + 2], mx, mz, moves,
                            x, startY, z, snapshot, env);
                } catch (PlayerPhysics.OutOfModel e) {
                    carry = null;
                }
            }
            out[i] = carry;
        }
    }

    /** Vertical speed after the bubble columns act on the boat's completed move. */
    private static double afterMove(double vy, double fx, double fy, double fz,
            double tx, double ty, double tz, double askX, double askZ, boolean recorded,
            double ox, double oy, double oz, CollisionSnapshot snapshot,
            PlayerPhysics.Env env) {
        // Only vertical speed enters and leaves; the two bubble passes read the move through Move
        // objects.
        PlayerPhysics.State state = new PlayerPhysics.State();
        state.vy = vy;
        PlayerPhysics.Trace trace = new PlayerPhysics.Trace();
        // A recorded move starts at fx, fy, fz with the asked horizontal speed; otherwise it is an
        // unrecorded move from ox, oy, oz.
        PlayerPhysics.Move first = recorded
                ? new PlayerPhysics.Move(fx, fy, fz, tx, ty, tz, askX, askZ, true)
                : new PlayerPhysics.Move(ox, oy, oz, tx, ty, tz, 0.0D, 0.0D, false);
        WorldForces.bubbles(state, env, first, WIDTH, HEIGHT, snapshot, trace, false);
        // The second pass always uses the unrecorded move from ox, oy, oz to the predicted
        // position.
        WorldForces.bubbles(state, env, new PlayerPhysics.Move(ox, oy, oz, tx, ty, tz,
                0.0D, 0.0D, false), WIDTH, HEIGHT, snapshot, trace, false);
        return state.vy;
    }

    /**
     * Classifies the medium of the box. Water above the top outranks water at the bottom, which
     * outranks ground; no ground at all gives AIR.
     */
    private static Where where(double[] box, CollisionSnapshot snapshot, boolean forces) {
        Where result = new Where();
        // Water must reach above the box top by more than 0.001 for the box to count as under.
        double top = box[4] + 0.001D;
        boolean under = false, flowing = false;
        // Only the layer of cells around the box top is checked for submersion.
        for (int cx = CollisionSnapshot.floor(box[0]); cx < PlayerPhysics.ceil(box[3]); cx++)
        for (int cy = CollisionSnapshot.floor(box[4]); cy < PlayerPhysics.ceil(top); cy++)
        for (int cz = CollisionSnapshot.floor(box[2]); cz < PlayerPhysics.ceil(box[5]); cz++) {
            CellInfo cell = PlayerPhysics.cell(snapshot, cx, cy, cz);
            // height may throw Skip, which stops the whole judge.
            if (cell.fluid == 1 &&
                    top < cy + height(snapshot, cx, cy, cz, cell, forces)) {
                under = true;
                // Any partial or falling water cell over the top marks the current as flowing.
                flowing |= cell.fluidAmount != 8 || cell.fluidFalling;
            }
        }
        if (under) {
            result.status = flowing ? UNDER_FLOWING : UNDER;
            result.waterLevel = box[4];
            return result;
        }
        boolean inside = false;
        // Stays at this value when the bottom layer holds no water; then WATER cannot be chosen.
        double level = -Double.MAX_VALUE;
        // Only the layer of cells at the box bottom is checked for a surface.
        for (int cx = CollisionSnapshot.floor(box[0]); cx < PlayerPhysics.ceil(box[3]); cx++)
        for (int cy = CollisionSnapshot.floor(box[1]); cy < PlayerPhysics.ceil(box[1] + 0.001D); cy++)
        for (int cz = CollisionSnapshot.floor(box[2]); cz < PlayerPhysics.ceil(box[5]); cz++) {
            CellInfo cell = PlayerPhysics.cell(snapshot, cx, cy, cz);
            if (cell.fluid != 1) {
                continue;
            }
            float blockTop = cy + height(snapshot, cx, cy, cz, cell, forces);
            level = Math.max(blockTop, level);
            inside |= box[1] < blockTop;
        }
        result.waterLevel = level;
        if (inside) {
            result.status = WATER;
            return result;
        }
        // groundFriction returns NaN when no shape is touched (0 / 0); NaN > 0 is false, so that
        // case becomes AIR.
        float friction = groundFriction(box, snapshot);
        if (friction > 0.0F) {
            result.status = LAND;
            result.landFriction = friction;
        } else {
            result.status = AIR;
        }
        return result;
    }

    /** Friction of the ground under the boat, averaged over the blocks it rests on. */
    private static float groundFriction(double[] box, CollisionSnapshot snapshot) {
        // A 0.001 slab just below the box bottom is tested against the block shapes.
        double low = box[1] - 0.001D;
        float sum = 0.0F;
        int count = 0;
        // One layer more below and above is scanned, so taller or offset shapes are also found.
        for (int cx = CollisionSnapshot.floor(box[0]); cx < PlayerPhysics.ceil(box[3]); cx++)
        for (int cz = CollisionSnapshot.floor(box[2]); cz < PlayerPhysics.ceil(box[5]); cz++)
        for (int cy = CollisionSnapshot.floor(low) - 1; cy < PlayerPhysics.ceil(box[1]) + 1; cy++) {
            CellInfo cell = PlayerPhysics.cell(snapshot, cx, cy, cz);
            double[] shapes = cell.boxes;
            // Shapes come in groups of six: minimum x, y, z, then maximum x, y, z, relative to the
            // cell corner.
            for (int i = 0; i < shapes.length; i += 6) {
                // Overlap with the slab only: above low and below the box bottom, horizontally
                // within the box.
                if (box[0] < cx + shapes[i + 3] && box[3] > cx + shapes[i] &&
                        low < cy + shapes[i + 4] && box[1] > cy + shapes[i + 1] &&
                        box[2] < cz + shapes[i + 5] && box[5] > cz + shapes[i + 2]) {
                    sum += cell.friction;
                    count++;
                    // A cell adds its friction once, however many of its shapes touch.
                    break;
                }
            }
        }
        return sum / count;
    }

    /** Surface of the first layer, going up through the last vertical move, not fully filled with water. */
    private static float waterLevelAbove(double[] box, double lastYd,
                                          CollisionSnapshot snapshot, boolean forces) {
        // Layers run from the one holding the box top up to where the top was before the last
        // vertical move. Example: top 64.3 and lastYd -0.5 give y0 64 and y1 65, so only layer 64
        // is checked.
        int y0 = CollisionSnapshot.floor(box[4]);
        int y1 = PlayerPhysics.ceil(box[4] - lastYd);
        for (int cy = y0; cy < y1; cy++) {
            float height = 0.0F;
            // Scanning a layer stops as soon as one full water cell is found.
            layer:
            for (int cx = CollisionSnapshot.floor(box[0]); cx < PlayerPhysics.ceil(box[3]); cx++)
            for (int cz = CollisionSnapshot.floor(box[2]); cz < PlayerPhysics.ceil(box[5]); cz++) {
                CellInfo cell = PlayerPhysics.cell(snapshot, cx, cy, cz);
                if (cell.fluid == 1) {
                    height = Math.max(height, height(snapshot, cx, cy, cz, cell, forces));
                }
                if (height >= 1.0F) {
                    break layer;
                }
            }
            // The first layer with no full water cell gives the surface at its highest water
            // height.
            if (height < 1.0F) {
                return cy + height;
            }
        }
        // Every checked layer was full of water, or none was checked; the result is one above y1.
        return y1 + 1;
    }

    /** Height of a water block; currents without simulated forces and bubble columns are skipped. */
    private static float height(CollisionSnapshot snapshot, int x, int y, int z,
                                CellInfo cell, boolean forces) {
        // Throws a non-foreign Skip when forces are off and the water is partial or falling, and
        // also, whatever forces is set to, for any cell with flag 512.
        if (!forces && (cell.fluidAmount != 8 || cell.fluidFalling) || cell.has(512)) {
            throw new Skip(Lang.t("corrente o colonna di bolle", "current or bubble column"), false);
        }
        return PlayerPhysics.fluidHeight(snapshot, x, y, z, cell);
    }

    /**
     * Checks the blocks around the move for anything the model does not cover and returns
     * whether bubble columns are in reach.
     */
    private static boolean scan(double[] box, double mx, double my, double mz,
                                CollisionSnapshot snapshot, long now,
                                long hold, boolean forces) {
        // Cell range of the move box, with small margins so shapes touching a face are included
        // and one layer below is added for the ground.
        double[] expanded = PlayerPhysics.expandTowards(box, mx, my, mz);
        int x0 = CollisionSnapshot.floor(expanded[0] - 1.0E-7D);
        int y0 = CollisionSnapshot.floor(expanded[1] - 0.001D) - 1;
        int z0 = CollisionSnapshot.floor(expanded[2] - 1.0E-7D);
        int x1 = CollisionSnapshot.floor(expanded[3] + 1.0E-7D);
        int y1 = CollisionSnapshot.floor(expanded[4] + 0.001D);
        int z1 = CollisionSnapshot.floor(expanded[5] + 1.0E-7D);
        // Ranges over 4096 cells or beyond the snapshot give a non-foreign Skip; the loops below
        // read one extra cell on each side.
        if (x1 - x0 > 4096 || y1 - y0 > 4096 || z1 - z0 > 4096 ||
                !snapshot.covers(x0 - 1, y0 - 1, z0 - 1, x1 + 1, y1 + 1, z1 + 1)) {
            throw new Skip(Lang.t("fuori dalla fotografia del mondo", "outside the world snapshot"),
                    false);
        }
        String doubt = null;
        boolean columns = false;
        // Foreign problems throw at once; only the first doubt is kept and thrown after the loop,
        // so a foreign cell later in the scan still wins.
        for (int x = x0 - 1; x <= x1 + 1; x++)
        for (int y = y0 - 1; y <= y1 + 1; y++)
        for (int z = z0 - 1; z <= z1 + 1; z++) {
            CellInfo cell = snapshot.get(x, y, z);
            // Checked on every cell, even after a doubt is found.
            if (cell.has(64) || cell.name.endsWith("SHULKER_BOX")) {
                throw new Skip(Lang.t("blocco fuori modello (", "out-of-model block (") + cell.name + ")",
                        true);
            }
            // Once a doubt is found, later cells are only checked for the foreign conditions
            // above.
            if (doubt == null) {
                if (cell.has(128)) {
                    doubt = Lang.t("chunk non caricato", "chunk not loaded");
                } else {
                    // Zero means no recorded change; a change within hold of now is treated as
                    // foreign.
                    long at = snapshot.changedAt(x, y, z);
                    if (at != 0 && now - at < hold) {
                        throw new Skip(Lang.t("blocco appena cambiato", "block just changed"), true);
                    }
                    // Only the cells the move itself reaches.
                    if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) {
                        // Bubble column flags count only inside the cells the move reaches.
                        columns |= cell.has(49152);
                        // Cells with any of these flags, a non-unit speed factor or a lily pad are
                        // out of model; otherwise lava, and currents when forces are off, raise a
                        // doubt.
                        if (!cell.has(540)
                                && cell.speedFactor == 1.0F && !cell.name.equals("LILY_PAD")) {
                            if (cell.fluid == 2) {
                                doubt = Lang.t("lava", "lava");
                            } else if (!forces && cell.fluid == 1 &&
                                    (cell.fluidAmount != 8 || cell.fluidFalling)) {
                                doubt = Lang.t("corrente", "current");
                            }
                        } else {
                            doubt = Lang.t("blocco fuori modello (", "out-of-model block (") + cell.name + ")";
                        }
                    }
                }
            }
        }
        if (doubt != null) {
            throw new Skip(doubt, false);
        }
        // With forces on, currents are simulated, so the flowing-water check below is not needed.
        if (forces) {
            return columns;
        }
        // Without simulated forces, flowing water inside the boat's box cannot be followed.
        for (int x = CollisionSnapshot.floor(box[0]); x < PlayerPhysics.ceil(box[3]); x++)
        for (int y = CollisionSnapshot.floor(box[1]); y < PlayerPhysics.ceil(box[4] + 0.001D); y++)
        for (int z = CollisionSnapshot.floor(box[2]); z < PlayerPhysics.ceil(box[5]); z++) {
            // Only cells of the box itself, not the move, are checked here.
            CellInfo cell = snapshot.get(x, y, z);
            if (cell.fluid == 1 && PlayerPhysics.flowing(snapshot, x, y, z, cell)) {
                throw new Skip(Lang.t("corrente", "current"), false);
            }
        }
        return false;
    }

    /**
     * Settings for WorldForces when forces are simulated; flows changed after now minus hold are
     * taken as recent.
     */
    private static PlayerPhysics.Env env(long now, long hold) {
        PlayerPhysics.Env env = new PlayerPhysics.Env();
        env.protocol = 774;
        env.mover = 2;
        env.bubbles = true;
        env.flowChangedAfter = now - hold;
        return env;
    }

    /**
     * Builds the snapshot of the world needed to judge the next move, stretched along the
     * last move, capped at 16 blocks each way.
     */
    public static CollisionSnapshot snapshot(BlockSource source, double x, double y, double z,
                                             double mx, double my, double mz,
                                             long now, CollisionSnapshot previous) {
        // Twice the last move, clamped to 16 blocks each way. Example: mx 10 gives 20, clamped to
        // 16, so the box reaches from floor(x - 0.8075) - 2 to floor(x + 16.8075) + 2.
        double bx = Math.max(-SNAPSHOT_AHEAD, Math.min(SNAPSHOT_AHEAD, 2.0D * mx));
        double by = Math.max(-SNAPSHOT_AHEAD, Math.min(SNAPSHOT_AHEAD, 2.0D * my));
        double bz = Math.max(-SNAPSHOT_AHEAD, Math.min(SNAPSHOT_AHEAD, 2.0D * mz));
        // HALF_WIDTH plus SNAPSHOT_SLACK: 0.6875 + 0.12.
        double side = 0.8075D;
        return CollisionSnapshot.buildBox(source,
                CollisionSnapshot.floor(x + Math.min(0, bx) - side) - 2,
                CollisionSnapshot.floor(y + Math.min(0, by) - SNAPSHOT_SLACK - 0.001D) - 3,
                CollisionSnapshot.floor(z + Math.min(0, bz) - side) - 2,
                CollisionSnapshot.floor(x + Math.max(0, bx) + side) + 2,
                CollisionSnapshot.floor(y + Math.max(0, by) + HEIGHT + SNAPSHOT_SLACK + 0.001D) + 2,
                CollisionSnapshot.floor(z + Math.max(0, bz) + side) + 2, now, previous);
    }

    /**
     * Layout used everywhere: minimum x, y, z, then maximum x, y, z; y is the boat bottom.
     */
    static double[] box(double x, double y, double z) {
        return new double[] {
                x - HALF_WIDTH, y, z - HALF_WIDTH, x + HALF_WIDTH, y + HEIGHT, z + HALF_WIDTH
        };
    }

    /** Sine with the angle quantised to 65536 steps per turn. */
    static float sin(double v) {
        // 10430.378 is 65536 / 2π, so the angle is cut to a step index and masked to 16 bits,
        // wrapping it into one turn.
        return (float) Math.sin((int) ((long) (v * 10430.378350470453D) & 0xFFFFL) / 10430.378350470453D);
    }

    /**
     * Adding 16384 steps, a quarter of 65536, shifts the sine to a cosine on the same grid.
     */
    static float cos(double v) {
        return (float) Math.sin((int) ((long) (v * 10430.378350470453D + 16384.0D) & 0xFFFFL) / 10430.378350470453D);
    }

    /**
     * Threshold of about 1e-5, the float value 1.0E-5 widened to double.
     */
    private static boolean equal(double a, double b) {
        return Math.abs(b - a) < 9.999999747378752E-6D;
    }

}
