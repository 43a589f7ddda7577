/*
 * Replays one tick of ridden-mount physics from candidate start states and measures how far each
 * prediction lands from the position the rider reports. A Tracker keeps per-rider state between
 * packets: the previous position and movement, an optional certain state, a warm-up counter, the
 * last keys and a two-stage jump charge. Its step either records the first position, drops
 * certainty with a skipped Verdict, or calls judge, which first scans the swept cells and then
 * runs tick for every mount, start, key pair and charge, keeping the closest result. The tick
 * method builds on PlayerPhysics for fluids, movement and effects, adding mount input scaling,
 * jumping, fluid drag and strider lava handling, and snapshot builds the CollisionSnapshot the
 * tracker later receives. Callers set mounts and world on a tracker before step can judge, and
 * jump queues a charge between steps.
 */
package dev.prisma.ac.physics;

import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Physics of a ridden mount (horse, donkey, mule, pig and strider), replayed tick by tick
 * against the positions the rider reports.
 */
public final class HorsePhysics {

    /**
     * Default largest distance, in position units, at which a prediction counts as a match; the
     * no-argument Tracker constructor uses it.
     */
    public static final double TOLERANCE = 0.001;

    /** Predictions a tracker lets pass as warm-up after losing its certain state. */
    public static final int WARMUP = 3;

    /** Protocol the modelled physics follows. */
    public static final int PROTOCOL = 774;

    /**
     * Turns a yaw in degrees into radians before the sin and cos calls in tick and moveRelative.
     */
    private static final float RAD = 0.017453292f;

    /**
     * Only static members and nested types are used, so no instance is ever needed.
     */
    private HorsePhysics() {}

    public static boolean isHorse(String type) {
        // Matches only these three exact upper-case names; any other string, and null, gives false
        // because equals is called on the literal.
        return "HORSE".equals(type) || "DONKEY".equals(type) || "MULE".equals(type);
    }

    /** Offset under which a non-matching prediction is still kept as the next start. */
    private static final double RESYNC_OFFSET = 0.1;

    /** Fall distance assumed when the start state is not known. */
    private static final double UNKNOWN_FALL = 3.0;

    /** Largest movement ahead, per axis, the snapshot is built around. */
    private static final double SNAPSHOT_AHEAD = 16.0;

    private static final double SNAPSHOT_SIDE = 0.6;

    /** Extra height covered by the snapshot above and below the mount. */
    private static final double SNAPSHOT_UP = 1.8;

    public static final double MAX_HALF_WIDTH = 0.75;
    /**
     * Height added above y, together with SNAPSHOT_UP, when snapshot computes the top of its box.
     */
    public static final double MAX_HEIGHT = 1.7;

    /**
     * Immutable physics values for one candidate mount; a Tracker tries each Mount in its list,
     * and the with and steered methods return changed copies instead of altering this one.
     */
    public static final class Mount {
        public final float speed;
        public final double jumpStrength;
        public final double gravity;
        public final double stepHeight;
        public final float width;
        public final float height;
        /**
         * Jump boost and levitation use -1 for none: tick checks them with >= 0 and treats a level
         * L as L + 1 in its formulas.
         */
        public final int jumpBoost;
        public final int levitation;
        public final boolean slowFalling;
        public final boolean dolphinsGrace;
        public final boolean weaving;
        public final double waterEfficiency;
        public final double movementEfficiency;
        /**
         * When true, tick adds a small upward push each tick the mount is in water deeper than the
         * 0.4 threshold.
         */
        public final boolean floats;

        /** Whether the mount moves forward on its own instead of following the rider's keys. */
        public final boolean steered;

        /**
         * One of the STRIDER constants; any value other than STRIDER_NONE makes judge use the
         * strider view and temperature filter, and makes tick treat lava as a surface to stand on.
         */
        public final int strider;

        public static final int STRIDER_NONE = 0;
        public static final int STRIDER_WARM = 1;
        public static final int STRIDER_COLD = 2;

        /**
         * The public constructor always builds a ridden mount with steered false and STRIDER_NONE;
         * steered variants come only from the steered methods.
         */
        public Mount(float speed, double jumpStrength, double gravity, double stepHeight,
                     float width, float height,
                     int jumpBoost, int levitation, boolean slowFalling, boolean dolphinsGrace,
                     boolean weaving, double waterEfficiency, double movementEfficiency,
                     boolean floats) {
            this(speed, jumpStrength, gravity, stepHeight, width, height, jumpBoost, levitation,
                    slowFalling, dolphinsGrace, weaving, waterEfficiency, movementEfficiency,
                    floats, false, STRIDER_NONE);
        }

        private Mount(float speed, double jumpStrength, double gravity, double stepHeight,
                      float width, float height,
                      int jumpBoost, int levitation, boolean slowFalling, boolean dolphinsGrace,
                      boolean weaving, double waterEfficiency, double movementEfficiency,
                      boolean floats, boolean steered, int strider) {
            this.speed = speed;
            this.jumpStrength = jumpStrength;
            this.gravity = gravity;
            this.stepHeight = stepHeight;
            this.width = width;
            this.height = height;
            this.jumpBoost = jumpBoost;
            this.levitation = levitation;
            this.slowFalling = slowFalling;
            this.dolphinsGrace = dolphinsGrace;
            this.weaving = weaving;
            this.waterEfficiency = waterEfficiency;
            this.movementEfficiency = movementEfficiency;
            this.floats = floats;
            this.steered = steered;
            this.strider = strider;
        }

        /** Mount without effects, with the default gravity, step height and width. */
        public static Mount plain(float speed, double jumpStrength, float height) {
            // Gravity 0.08, step height 1.0, no jump boost or levitation (-1), zero efficiencies,
            // and floats set to true.
            return new Mount(speed, jumpStrength, 0.08, 1.0,
                    1.3964844f, height, -1, -1, false, false,
                    false, 0.0, 0.0, true);
        }

        /**
         * Copies every other field, so a steered or strider mount stays so after effects are
         * added.
         */
        public Mount withEffects(int jumpBoost, int levitation, boolean slowFalling, boolean dolphinsGrace) {
            return new Mount(speed, jumpStrength, gravity, stepHeight, width, height,
                    jumpBoost, levitation, slowFalling, dolphinsGrace,
                    weaving, waterEfficiency, movementEfficiency, floats,
                    steered, strider);
        }

        public Mount withSpeed(float newSpeed) {
            return new Mount(newSpeed, jumpStrength, gravity, stepHeight, width, height,
                    jumpBoost, levitation, slowFalling, dolphinsGrace,
                    weaving, waterEfficiency, movementEfficiency, floats,
                    steered, strider);
        }

        /**
         * Keeps the current strider mode; the returned copy is steered, which makes the tracker
         * try only zero keys and no charge, and makes tick push it forward at full input.
         */
        public Mount steered(float riddenSpeed) {
            return steered(riddenSpeed, strider);
        }

        /**
         * The ridden speed replaces speed, so the original speed is lost in the copy.
         */
        public Mount steered(float riddenSpeed, int striderMode) {
            return new Mount(riddenSpeed, jumpStrength, gravity, stepHeight, width, height,
                    jumpBoost, levitation, slowFalling, dolphinsGrace,
                    weaving, waterEfficiency, movementEfficiency, floats,
                    true, striderMode);
        }

        /**
         * Builds a new Env on each call, so judge can set fastLava, flow timing and bubbles on it
         * without touching other trials.
         */
        PlayerPhysics.Env env() {
            PlayerPhysics.Env env = new PlayerPhysics.Env();
            env.protocol = PROTOCOL;
            env.speed = speed;
            env.jumpStrength = jumpStrength;
            env.gravity = gravity;
            // Step height is raised to at least 1.0: a mount with stepHeight 0.5 still steps 1.0
            // here.
            env.stepHeight = Math.max((float) stepHeight, 1.0f);
            env.jumpBoost = jumpBoost;
            env.levitation = levitation;
            env.slowFalling = slowFalling;
            env.dolphinsGrace = dolphinsGrace;
            env.weaving = weaving;
            env.waterEfficiency = waterEfficiency;
            env.movementEfficiency = movementEfficiency;
            env.mover = 1;
            env.bubbles = true;
            return env;
        }

        /**
         * Compares every field; floats and doubles go through compare, so two NaN speeds are equal
         * while 0.0 and -0.0 are not.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Mount m)) {
                return false;
            }
            return Float.compare(speed, m.speed) == 0
                    && Double.compare(jumpStrength, m.jumpStrength) == 0
                    && Double.compare(gravity, m.gravity) == 0
                    && Double.compare(stepHeight, m.stepHeight) == 0
                    && Float.compare(width, m.width) == 0 && Float.compare(height, m.height) == 0
                    && jumpBoost == m.jumpBoost && levitation == m.levitation
                    && slowFalling == m.slowFalling && dolphinsGrace == m.dolphinsGrace
                    && weaving == m.weaving
                    && Double.compare(waterEfficiency, m.waterEfficiency) == 0
                    && Double.compare(movementEfficiency, m.movementEfficiency) == 0
                    && floats == m.floats && steered == m.steered && strider == m.strider;
        }

        /**
         * Hashes only a subset of the fields equals compares, so equal mounts always share a hash;
         * mounts differing only in step height, weaving, floats or the efficiencies collide.
         */
        @Override
        public int hashCode() {
            int h = Float.floatToIntBits(speed);
            h = 31 * h + Double.hashCode(jumpStrength);
            h = 31 * h + Double.hashCode(gravity);
            h = 31 * h + Float.floatToIntBits(width) + 7 * Float.floatToIntBits(height);
            h = 31 * h + (jumpBoost * 3 + levitation * 5 + (slowFalling ? 1 : 0)
                    + (dolphinsGrace ? 2 : 0) + (steered ? 4 : 0) + strider * 8);
            return h;
        }
    }

    /** Jump charge for a jump power: full from 90 up, otherwise scaled from 0.4. */
    public static float jumpScale(int power) {
        int p = Math.max(0, power);
        // Negative powers count as 0. Example: power 45 gives 0.4 + 0.4 * 45 / 90 = 0.6, power 0
        // gives 0.4, power 89 gives about 0.796, and 90 jumps straight to 1.0.
        return p >= 90 ? 1.0f : 0.4f + 0.4f * p / 90.0f;
    }

    /**
     * Result of one step. judged false means no prediction was made; flag true means a miss beyond
     * tolerance after warm-up; warming true means a miss let pass during warm-up; excess is
     * non-zero only when flagged.
     */
    public static final class Verdict {
        public final boolean judged;
        public final boolean flag;
        public final boolean warming;
        public final double offset;
        public final double excess;

        public final float forward, strafe, jump;

        public final String reason;

        public final Mount mount;

        private Verdict(boolean judged, boolean flag, boolean warming, double offset, double excess,
                        float forward, float strafe, float jump, String reason, Mount mount) {
            this.judged = judged;
            this.flag = flag;
            this.warming = warming;
            this.offset = offset;
            this.excess = excess;
            this.forward = forward;
            this.strafe = strafe;
            this.jump = jump;
            this.reason = reason;
            this.mount = mount;
        }

        /**
         * Offset and keys are NaN and mount null, so a skipped step cannot be mistaken for a
         * perfect match.
         */
        private static Verdict skipped(String reason) {
            return new Verdict(false, false, false, Double.NaN, 0, Float.NaN, Float.NaN,
                    Float.NaN, reason, null);
        }
    }

    /** Thrown when the surroundings cannot be judged. */
    private static final class Skip extends RuntimeException {
        /**
         * Set true for unmodelled blocks and freshly changed blocks, false for coverage, chunk and
         * bubble doubts; judge handles both kinds the same way.
         */
        final boolean foreign;

        Skip(String reason, boolean foreign) {
            // No suppression and no stack trace, so throwing it as an early exit from scan costs
            // little.
            super(reason, null, false, false);
            this.foreign = foreign;
        }
    }

    /**
     * Per-rider state kept across steps; step must see packets in order, since each call compares
     * against the position stored by the previous one.
     */
    public static final class Tracker {

        /**
         * The three values each key axis can take; keys crosses them into nine forward and strafe
         * pairs.
         */
        private static final float[] AXIS = {1.0f, 0.0f, -1.0f};

        /**
         * Offsets up to this value count as a match and reset the warm-up.
         */
        private final double tolerance;
        /**
         * Chooses only the wording of messages: horse, pig or strider.
         */
        private final int kind;

        public static final int HORSE = 0;
        public static final int PIG = 1;
        public static final int STRIDER = 2;

        /**
         * Whether px, py and pz hold a reported position; until then step only records one.
         */
        private boolean placed;
        private double px;
        private double py;
        private double pz;
        /**
         * Whether dx, dy and dz hold a real movement; it becomes true at the end of the first step
         * after placement.
         */
        private boolean moved;
        /**
         * Last reported movement; starts uses it to guess velocities and striderWarmth to find the
         * position before that.
         */
        private double dx, dy, dz;

        /**
         * State adopted after a close match; while set it is the only start judge tries, and null
         * forces guessed starts.
         */
        private PlayerPhysics.State certain;
        /**
         * Judged misses still to let pass without a flag.
         */
        private int warm;

        /**
         * Keys from the previous packet; remember runs after judge, so each prediction uses the
         * keys sent one packet earlier.
         */
        private boolean keysKnown;
        private float keysForward;
        private float keysStrafe;

        /** Jump charge that applies to the next prediction. */
        private float pending;

        /** Jump charge received, moved to {@link #pending} after the current packet. */
        private float queued;

        /**
         * Candidate mounts; while empty, step never judges.
         */
        private List<Mount> mounts = Collections.emptyList();
        /**
         * Passed to each Env as fastLava; -1 until world is called.
         */
        private int fastLava = -1;
        /**
         * Whether bubble and flow forces can be modelled; false makes judge scan the plain world
         * and tick skip the fluid pushes.
         */
        private boolean forces = true;

        /** Whether the best start of the last judged prediction was on the ground. */
        private boolean usedGround;

        public Tracker() {
            this(TOLERANCE);
        }

        public Tracker(double tolerance) {
            this(tolerance, false);
        }

        public Tracker(double tolerance, boolean pig) {
            this(tolerance, pig ? PIG : HORSE);
        }

        /**
         * The only constructor that can choose STRIDER; the boolean one maps to PIG or HORSE.
         */
        public Tracker(double tolerance, int kind) {
            this.tolerance = tolerance;
            this.kind = kind;
        }

        /**
         * Forgets position, certainty and charges but keeps tolerance, kind, mounts, world
         * settings and keys. The warm counter set to 0 is replaced before any judgement: the next
         * step only records, and the one after hits the first-move branch, whose lose sets WARMUP.
         */
        public void reset() {
            placed = false;
            moved = false;
            certain = null;
            warm = 0;
            pending = 0;
            queued = 0;
        }

        /**
         * Repeated calls before a step overwrite each other; the charge becomes pending only after
         * the next step, so it applies to the prediction after that.
         */
        public void jump(int power) {
            queued = HorsePhysics.jumpScale(power);
        }

        /**
         * The list is kept as given; null becomes an empty list, which makes step skip.
         */
        public void mounts(List<Mount> list) {
            this.mounts = list == null ? Collections.emptyList() : list;
        }

        /**
         * Both values apply to every later judge call.
         */
        public void world(int fastLava, boolean forcesKnown) {
            this.fastLava = fastLava;
            this.forces = forcesKnown;
        }

        /**
         * A non-null skip forces a skipped verdict; now and since tell scan which block changes
         * are too recent. Whatever branch runs, the position, movement, keys and charges are
         * updated afterwards.
         */
        public Verdict step(double x, double y, double z,
                            float yaw,
                            boolean keysKnown, float forward, float strafe,
                            CollisionSnapshot w, long now, long since, String skip) {
            // One NaN or infinite coordinate makes the sum NaN or infinite, and so does an
            // overflow of huge finite values; each of these resets the tracker so the next packet
            // starts over.
            if (Double.isNaN(x + y + z) || Double.isInfinite(x + y + z) || Float.isNaN(yaw) || Float.isInfinite(yaw)) {
                reset();
                return Verdict.skipped(Lang.t("posizione non valida", "invalid position"));
            }

            // With no earlier position there is no movement to compare, so only the position and
            // keys are stored.
            if (!placed) {
                placed = true;
                this.px = x;
                this.py = y;
                this.pz = z;
                this.keysKnown = keysKnown;
                this.keysForward = forward;
                this.keysStrafe = strafe;
                return Verdict.skipped(Lang.t("primo pacchetto", "first packet"));
            }

            // Computed before px, py and pz are replaced at the end of the step; judge recomputes
            // the same movement for itself.
            double mx = x - px;
            double my = y - py;
            double mz = z - pz;

            // Read before judge, which may replace certain, so the charge rule below can use the
            // ground state this step started from.
            boolean groundBefore = certain != null && certain.onGround;

            Verdict verdict;
            // Checked in order: a caller skip, a missing snapshot, empty mounts, then no known
            // movement yet; each drops certainty through lose and restarts the warm-up.
            if (skip != null) {
                verdict = lose(skip);
            } else if (w == null) {
                verdict = lose(Lang.t("nessuna fotografia del mondo", "no world snapshot"));
            } else if (mounts.isEmpty()) {
                verdict = lose(kind == STRIDER ? Lang.t("valori dello strider non letti", "strider values not read")
                        : kind == PIG ? Lang.t("valori del maiale non letti", "pig values not read")
                        : Lang.t("valori del cavallo non letti", "horse values not read"));
            } else if (!moved) {
                verdict = lose(Lang.t("primo spostamento", "first move"));
            } else {
                verdict = judge(x, y, z, yaw, w, now, since);
            }

            // A charge is spent once the mount has been on the ground.
            if (verdict.judged ? usedGround : groundBefore) {
                // When judged, usedGround tells whether the best start was on the ground;
                // otherwise the old certain state decides. A skipped step with no certain state
                // keeps the charge.
                pending = 0;
            }
            // A new charge is moved in after the clearing above, so a jump received during this
            // step survives to the next one.
            if (queued > 0) {
                pending = queued;
                queued = 0;
            }

            // Stored only after judge, because judge reads px, py and pz as the start position.
            px = x;
            py = y;
            pz = z;
            dx = mx;
            dy = my;
            dz = mz;
            moved = true;
            remember(keysKnown, forward, strafe);
            return verdict;
        }

        private void remember(boolean keysKnown, float forward, float strafe) {
            this.keysKnown = keysKnown;
            this.keysForward = forward;
            this.keysStrafe = strafe;
        }

        /** Drops the certain state and restarts the warm-up. */
        private Verdict lose(String reason) {
            // Setting warm to WARMUP lets the next three judged misses pass as warming.
            certain = null;
            warm = WARMUP;
            return Verdict.skipped(reason);
        }

        /**
         * Tries every mount, start state, key combination and jump charge, and keeps the
         * prediction closest to the reported position.
         */
        private Verdict judge(double x, double y, double z,
                              float yaw,
                              CollisionSnapshot world,
                              long now, long since) {
            double mx = x - px;
            double my = y - py;
            double mz = z - pz;

            // bestOffset starts at MAX_VALUE, so the first trial that stays in the model always
            // becomes the best.
            PlayerPhysics.Result best = null;
            PlayerPhysics.State bestStart = null;
            double bestOffset = Double.MAX_VALUE;
            float bestForward = Float.NaN, bestStrafe = Float.NaN, bestJump = Float.NaN;
            Mount bestMount = null;
            // unknown keeps the message of the last trial that left the model; bubbleOut keeps it
            // only when that exit involved a bubble.
            String unknown = null;
            String bubbleOut = null;

            try {
                // Scan around the largest of the candidate mounts.
                float halfWidth = 0;
                float height = 0;
                for (Mount m : mounts) {
                    halfWidth = Math.max(halfWidth, m.width / 2);
                    height = Math.max(height, m.height);
                }
                // With forces known the bubble view is used both for the scan and for every trial.
                CollisionSnapshot fw = forces ? world.bubbleView() : world;
                // The box sits on the previous position with the largest half width and height;
                // scan stretches it along the movement and throws Skip when the cells cannot be
                // judged.
                HorsePhysics.scan(new double[]{px - halfWidth, py, pz - halfWidth, px + halfWidth, py + height, pz + halfWidth},
                        mx, my, mz, fw, now, since);

                // The label lets a match within tolerance stop all four loops at once.
                outer:
                for (Mount m : mounts) {
                    CollisionSnapshot mw = m.strider != Mount.STRIDER_NONE ? fw.striderView() : fw;
                    // Skip strider variants whose temperature does not match the surroundings.
                    if (m.strider != Mount.STRIDER_NONE && certain != null) {
                        // Runs only with a certain state, which striderWarmth copies as its probe;
                        // a STRIDER_NONE answer filters nothing.
                        int warmth = striderWarmth(m, mw);
                        if (warmth != Mount.STRIDER_NONE && warmth != m.strider) {
                            continue;
                        }
                    }
                    // fastLava, flow timing and bubbles replace the defaults env set.
                    PlayerPhysics.Env env = m.env();
                    env.fastLava = fastLava;
                    // Changes older than this instant count as settled for flowing fluids.
                    env.flowChangedAfter = now - since;
                    env.bubbles = forces;

                    // With a certain state one start is tried, otherwise two to eight; with nine
                    // key pairs and one or two charges that is up to 144 trials per mount, and
                    // steered mounts try only one pair and one charge.
                    for (PlayerPhysics.State start : starts(m, mw)) {
                        for (float[] keys : keys(m)) {
                            for (float charge : charges(m)) {
                                PlayerPhysics.Result r = HorsePhysics.tick(start, keys[0], keys[1], yaw, charge, m, env, mw);
                                // Trials that left the model never compete for best.
                                if (r.outOfModel != null) {
                                    unknown = r.outOfModel;
                                    if (r.bubbleOut) {
                                        bubbleOut = r.outOfModel;
                                    }
                                    continue;
                                }
                                double ox = x - r.after.x;
                                double oy = y - r.after.y;
                                double oz = z - r.after.z;
                                // Straight-line distance: a miss of 0.0003, 0 and 0.0004 gives
                                // 0.0005, within the default tolerance 0.001.
                                double offset = Math.sqrt(ox * ox + oy * oy + oz * oz);
                                if (offset < bestOffset) {
                                    bestOffset = offset;
                                    best = r;
                                    bestStart = start;
                                    bestForward = keys[0];
                                    bestStrafe = keys[1];
                                    bestJump = charge;
                                    bestMount = m;
                                }
                                // Stops at the first trial within tolerance, so the reported keys,
                                // tried first, win over other pairs that also match.
                                if (bestOffset <= tolerance) {
                                    break outer;
                                }
                            }
                        }
                    }
                }
            } catch (Skip e) {
                // Skip from scan and OutOfModel from the trials both drop certainty with their
                // message.
                return lose(e.getMessage());
            } catch (PlayerPhysics.OutOfModel e) {
                return lose(e.getMessage());
            }

            // Reached when every trial left the model, or when strider filtering skipped every
            // mount, which gives the nothing-to-try message.
            if (best == null) {
                return lose(unknown != null ? unknown : Lang.t("nessuna prova possibile", "nothing to try"));
            }

            // A bubble exit in any trial skips the step even if another trial matched.
            if (bubbleOut != null) {
                return lose(bubbleOut);
            }

            // step reads this to decide whether the pending charge is spent.
            usedGround = bestStart.onGround;

            // A match adopts the prediction and clears the warm-up, so a later miss flags at once
            // unless certainty is lost first.
            if (bestOffset <= tolerance) {
                certain = adopt(best, x, y, z, mx, my, mz);
                warm = 0;
                return new Verdict(true, false, false, bestOffset, 0, bestForward, bestStrafe,
                        bestJump, null, bestMount);
            }

            // A trial left the model: the miss may come from it.
            if (unknown != null) {
                // A miss while some trial left the model is not judged, since the unmodelled path
                // may have been the right one.
                return lose(unknown);
            }

            // A near miss keeps its prediction as the next start: offset 0.05 is adopted, while
            // 0.3 clears certain so the next step guesses starts, unless the best trial was
            // bubbled.
            certain = bestOffset <= RESYNC_OFFSET || best.bubbled
                    ? adopt(best, x, y, z, mx, my, mz) : null;

            // After lose, warm is 3: three misses return warming, and the fourth flags unless a
            // match resets warm first.
            if (warm > 0) {
                warm--;
                return new Verdict(true, false, true, bestOffset, 0, bestForward, bestStrafe,
                        bestJump, Lang.t("velocita' ancora da ritrovare", "speed still being found"), bestMount);
            }
            // Excess is the part beyond tolerance: offset 0.021 with tolerance 0.001 gives 0.02.
            return new Verdict(true, true, false, bestOffset, bestOffset - tolerance,
                    bestForward, bestStrafe, bestJump,
                    kind == STRIDER ? Lang.t("lo strider non e' dove lo porta la sua fisica",
                            "the strider is not where its physics takes it")
                            : kind == PIG ? Lang.t("il maiale non e' dove lo porta la sua fisica",
                            "the pig is not where its physics takes it")
                            : Lang.t("il cavallo non e' dove lo porta la sua fisica",
                            "the horse is not where its physics takes it"),
                    bestMount);
        }

        /** Takes the prediction as the next start, moved to the reported position. */
        private static PlayerPhysics.State adopt(PlayerPhysics.Result best,
                                                 double x, double y, double z,
                                                 double mx, double my, double mz) {
            // Works on a copy so the trial's result stays unchanged. The leftover offset is scaled
            // by the align factors: alignY 1 and a leftover 0.002 add 0.002 to vy, while an align
            // of 0 leaves that velocity as predicted.
            PlayerPhysics.State next = best.after.copy();
            // Carry the remaining offset into the velocity.
            next.vx += (x - best.after.x) * best.alignX;
            next.vy += (y - best.after.y) * best.alignY;
            next.vz += (z - best.after.z) * best.alignZ;
            // Correct the gravity picked for slow falling when the actual direction differs.
            if (best.slowFallFlip != 0 && best.alignY != 0
                    && !(best.slowFallFalling && my > 0) && ((my <= 0) != best.slowFallFalling)) {
                // The condition holds only when slowFallFalling is false and my <= 0: the trial
                // used the rising gravity but the mount went down or stayed level, so the stored
                // difference is added.
                next.vy += best.slowFallFlip;
            }
            // Reported above the predicted landing: the mount is not on the ground.
            if (next.onGround && y - best.after.y > 0.001) {
                // All three ground flags are cleared together so they stay consistent; a gap of
                // 0.001 or less keeps them.
                next.onGround = false;
                next.onGroundNoBlocks = false;
                next.hasSupport = false;
            }
            // The next start sits at the reported position, not the predicted one.
            next.x = x;
            next.y = y;
            next.z = z;
            return next;
        }

        /** Temperature a strider should have here, or none if it cannot be told. */
        private int striderWarmth(Mount m, CollisionSnapshot w) {
            PlayerPhysics.State s = certain.copy();
            s.x = px;
            s.y = py;
            s.z = pz;
            try {
                // Lava at the feet or in the legacy standing cell of the previous position means
                // warm.
                if ("LAVA".equals(PlayerPhysics.cellFeet(s, w).name)
                        || "LAVA".equals(PlayerPhysics.onPosLegacyCell(s, w).name)) {
                    return Mount.STRIDER_WARM;
                }
                // Fresh state with only a position, one movement further back than the probe
                // above.
                PlayerPhysics.State previous = new PlayerPhysics.State();
                previous.x = px - dx;
                previous.y = py - dy;
                previous.z = pz - dz;
                PlayerPhysics.Fluids fl = PlayerPhysics.fluids(previous, m.width, m.height, w, PROTOCOL, forces);
                // Lava with a positive height at that earlier position gives warm; anything else
                // gives cold.
                return fl.lava && fl.lavaHeight > 0 ? Mount.STRIDER_WARM : Mount.STRIDER_COLD;
            } catch (PlayerPhysics.OutOfModel e) {
                // When the cells cannot be read, no temperature is chosen and judge tries the
                // mount anyway.
                return Mount.STRIDER_NONE;
            }
        }

        /**
         * Start states: the certain one when known, otherwise guesses on and off the ground
         * with or without the last horizontal movement.
         */
        private List<PlayerPhysics.State> starts(Mount m, CollisionSnapshot w) {
            List<PlayerPhysics.State> list = new ArrayList<>();
            // The certain state moved to the stored previous position is the only start returned.
            if (certain != null) {
                PlayerPhysics.State s = certain.copy();
                s.x = px;
                s.y = py;
                s.z = pz;
                list.add(s);
                return list;
            }

            // Computed once per mount and applied to every guessed start.
            int stuck = PlayerPhysics.stuckAt(w, px, py, pz, m.width, m.height);
            for (int ground = 0; ground < 2; ground++) {
                PlayerPhysics.State probe = new PlayerPhysics.State();
                probe.x = px;
                probe.y = py;
                probe.z = pz;
                probe.onGround = ground == 0;

                // Airborne guesses damp the last movement by 0.91; ground guesses use the block
                // friction below times 0.91, or a fixed 0.546 when that cell is out of the model.
                float groundFriction = 0.91f;
                if (probe.onGround) {
                    try {
                        groundFriction = PlayerPhysics.cellBelow(probe, w).friction * 0.91f;
                    } catch (PlayerPhysics.OutOfModel e) {
                        groundFriction = 0.546f;
                    }
                }

                // A zero movement gives only 0; otherwise both the damped movement and 0 are
                // tried. Example: dx 0.2 with friction factor 0.546 gives 0.1092.
                double[] xs = dx == 0 ? new double[]{0.0} : new double[]{dx * groundFriction, 0.0};
                double[] zs = dz == 0 ? new double[]{0.0} : new double[]{dz * groundFriction, 0.0};

                for (double vx : xs) {
                    for (double vz : zs) {
                        PlayerPhysics.State s = probe.copy();
                        s.onGroundNoBlocks = s.onGround;
                        // The fall distance is unknown here, so a fixed guess stands in for it.
                        s.fallDistance = UNKNOWN_FALL;
                        s.vx = vx;
                        s.vz = vz;
                        // With gravity 0.08, a ground start gets vy -0.0784; an airborne one with
                        // dy 0.1 gets (0.1 - 0.08) * 0.98 = 0.0196.
                        s.vy = s.onGround ? -m.gravity * 0.98 : (dy - m.gravity) * 0.98;
                        PlayerPhysics.restartStuck(s, stuck, m.weaving);
                        list.add(s);
                    }
                }
            }
            return list;
        }

        /** Key combinations to try, the reported ones first. */
        private List<float[]> keys(Mount m) {
            // tick ignores keys for steered mounts, so one zero pair is enough.
            if (m.steered) {
                return NO_KEYS;
            }
            List<float[]> list = new ArrayList<>(11);
            // The reported pair comes first and is not repeated below, so the list always holds
            // nine pairs.
            if (keysKnown) {
                list.add(new float[]{keysForward, keysStrafe});
            }
            for (float forward : AXIS) {
                for (float strafe : AXIS) {
                    if (!keysKnown || forward != keysForward || strafe != keysStrafe) {
                        list.add(new float[]{forward, strafe});
                    }
                }
            }
            return list;
        }

        private static final List<float[]> NO_KEYS = Collections.singletonList(new float[]{0, 0});
        private static final float[] NO_CHARGE = {0};

        private float[] charges(Mount m) {
            if (m.steered) {
                return NO_CHARGE;
            }
            // A pending charge is tried before no jump, so a matching jump is reported first;
            // steered mounts never jump.
            return pending > 0 ? new float[]{pending, 0} : new float[]{0};
        }
    }

    public static PlayerPhysics.Result tick(PlayerPhysics.State start,
                                            float forward, float strafe, float yaw, float charge,
                                            Mount m, CollisionSnapshot w) {
        // Uses the mount's default Env, without the fastLava, flow and bubble settings judge
        // applies.
        return tick(start, forward, strafe, yaw, charge, m, m.env(), w);
    }

    static PlayerPhysics.Result tick(PlayerPhysics.State start,
                                     float forward, float strafe,
                                     float yaw, float charge,
                                     Mount mount,
                                     PlayerPhysics.Env env,
                                     CollisionSnapshot world) {
        // The start is copied because judge reuses it across many trials.
        PlayerPhysics.State state = start.copy();
        double startX = state.x, startY = state.y, startZ = state.z;
        double width = mount.width, height = mount.height;
        // Fluid heights above this value count as deep for lava drag and the floating push.
        double jumpThreshold = 0.4;
        PlayerPhysics.Input input = new PlayerPhysics.Input();
        input.forward = forward;
        input.strafe = strafe;
        input.yaw = yaw;
        // The trace gathers the drag and flags the Result carries; wet sits outside the try so the
        // fallback can report it.
        PlayerPhysics.Trace trace = new PlayerPhysics.Trace();
        boolean wet = false;

        try {
            // Water and lava pushes apply only when forces are known, before any velocity change.
            boolean forces = env.bubbles;
            PlayerPhysics.Fluids fluids = PlayerPhysics.fluids(state, width, height, world, PROTOCOL, forces);
            if (forces && fluids.water) {
                WorldForces.push(state, width, height, world, env, true);
            }
            if (forces && fluids.lava) {
                WorldForces.push(state, width, height, world, env, false);
            }
            wet = fluids.water || fluids.lava;
            trace.special |= wet;
            // Water resets the fall distance before the tick's own movement.
            if (fluids.water) {
                state.fallDistance = 0;
            }
            state.noJumpDelay = 0;
            // Each axis under 0.003 is zeroed on its own, before input and gravity are added.
            if (Math.abs(state.vx) < 0.003) {
                state.vx = 0;
            }
            if (Math.abs(state.vy) < 0.003) {
                state.vy = 0;
            }
            if (Math.abs(state.vz) < 0.003) {
                state.vz = 0;
            }
            // Slow falling or any levitation level also resets the fall distance.
            if (mount.slowFalling || mount.levitation >= 0) {
                state.fallDistance = 0;
            }

            // A steered mount always walks forward; a ridden one halves strafing and quarters backing.
            float sideways;
            float forwardInput;
            if (mount.steered) {
                sideways = 0;
                forwardInput = 1.0f;
            } else {
                float[] rider = PlayerPhysics.input(input, env, new PlayerPhysics.Variant(0, false, false, false));
                sideways = rider[0] * 0.5f;
                // Example: strider input 1 becomes 0.5 sideways; backward input -1 becomes -0.25
                // while forward 1 stays 1.
                forwardInput = rider[1] <= 0.0f ? rider[1] * 0.25f : rider[1];
            }

            // Jumps only from the ground with a positive charge. Example: jumpStrength 0.7, charge
            // 0.6 and a jump factor of 1 give vy 0.42; jump boost level 1 adds 0.2.
            if (state.onGround && charge > 0) {
                float power = (float) mount.jumpStrength * charge * PlayerPhysics.jumpFactor(state, world) + (mount.jumpBoost >= 0 ? 0.1f * (mount.jumpBoost + 1.0f) : 0f);
                // A jump factor other than 1 marks the trace as special.
                trace.special |= PlayerPhysics.jumpFactor(state, world) != 1.0f;
                state.vy = power;
                // The jump sets vy outright, so the vertical trace factor is cleared.
                trace.y = 0;
                // Only a forward press adds the leap: charge 1 adds 0.4 along the yaw direction.
                if (forwardInput > 0.0f) {
                    float sin = BoatPhysics.sin(yaw * RAD);
                    float cos = BoatPhysics.cos(yaw * RAD);
                    state.vx += (-0.4f * sin * charge);
                    state.vz += (0.4f * cos * charge);
                }
            }

            // Throws on a climbable cell, which lands in the fallback at the end of tick.
            climbing(state, world);

            boolean strider = mount.strider != Mount.STRIDER_NONE;
            // Passed to move on land and in lava; false in water and for a strider standing in
            // lava.
            boolean pushAfter = forces && !fluids.water
                    && !(strider && fluids.lava && fluids.lavaHeight > 0);

            PlayerPhysics.Move move;
            float drag;
            double dragY;
            // Fluid 2 is lava, which a strider walks on instead of swimming.
            if (wet && !(strider && PlayerPhysics.cellFeet(state, world).fluid == 2)) {
                // Decided before moving, so the gravity chosen matches the velocity at the tick's
                // start.
                boolean falling = state.vy <= 0.0;
                double oldY = state.y;
                double gravity = PlayerPhysics.effectiveGravity(env, falling);
                if (fluids.water) {
                    // Water drag 0.8 and speed 0.02 blend towards 0.546 and the mount speed by the
                    // water efficiency, halved off the ground. Example: efficiency 0.5 off the
                    // ground gives weight 0.25 and drag 0.8 + (0.546 - 0.8) * 0.25 = 0.7365.
                    float slow = 0.8f;
                    float speed = 0.02f;
                    float walker = (float) mount.waterEfficiency;
                    if (!state.onGround) {
                        walker *= 0.5f;
                    }
                    if (walker > 0.0f) {
                        slow += ((0.54600006f) - slow) * walker;
                        speed += (mount.speed - speed) * walker;
                    }
                    if (mount.dolphinsGrace) {
                        // Dolphin's grace overrides any blended drag.
                        slow = 0.96f;
                    }
                    moveRelative(state, speed, sideways, forwardInput, yaw);
                    move = PlayerPhysics.move(state, input, env, width, height, world);
                    PlayerPhysics.afterMove(trace, move);
                    climbing(state, world);
                    state.vx *= slow;
                    state.vy *= 0.800000011920929;
                    state.vz *= slow;
                    PlayerPhysics.fluidFalling(state, gravity, falling, false);
                    drag = slow;
                    dragY = 0.800000011920929;
                    trace.x *= slow;
                    trace.y *= dragY;
                    trace.z *= slow;
                } else {
                    // Lava moves at a fixed 0.02 and halves horizontal speed; shallow lava, up to
                    // 0.4 deep, damps vy by 0.8 and applies fluid falling, deeper lava halves vy.
                    moveRelative(state, 0.02f, sideways, forwardInput, yaw);
                    move = PlayerPhysics.move(state, input, env, width, height, world, pushAfter);
                    PlayerPhysics.afterMove(trace, move);
                    if (fluids.lavaHeight <= jumpThreshold) {
                        state.vx *= 0.5;
                        state.vy *= 0.800000011920929;
                        state.vz *= 0.5;
                        PlayerPhysics.fluidFalling(state, gravity, falling, false);
                        dragY = 0.800000011920929;
                    } else {
                        state.vx *= 0.5;
                        state.vy *= 0.5;
                        state.vz *= 0.5;
                        dragY = 0.5;
                    }
                    if (gravity != 0) {
                        // A quarter of the gravity is added on top, after the drag.
                        state.vy += -gravity / 4.0;
                    }
                    drag = 0.5f;
                    trace.x *= 0.5;
                    trace.y *= dragY;
                    trace.z *= 0.5;
                }
                // Climbing out of the fluid over an edge.
                if (state.horizontalCollision && PlayerPhysics.isFree(state, state.vx,
                        state.vy + 0.6000000238418579 - state.y + oldY, state.vz,
                        width, height, world, false, PROTOCOL)) {
                    // The edge climb applies only when the box is free with vy raised by 0.6 less
                    // the height already gained; it then sets vy outright.
                    state.vy = 0.30000001192092896;
                    trace.y = 0.0;
                }
                // A floating mount in water deeper than 0.4 gets 0.04 upward each tick.
                if (fluids.water && mount.floats && fluids.waterHeight > jumpThreshold) {
                    state.vy += 0.03999999910593033;
                }
            } else {
                // Off the ground friction is 1.0, so the horizontal drag becomes 0.91.
                float friction = state.onGround
                        ? PlayerPhysics.cellBelow(state, world).friction : 1.0f;
                float frictionFactor = friction * 0.91f;
                // Ground speed grows as friction falls: friction 0.6 gives 0.216 / 0.216, about
                // the plain mount speed; off the ground the mount gets a tenth of its speed.
                float speed = state.onGround ? mount.speed * (0.21600002f / (friction * friction * friction)) : mount.speed * 0.1f;
                moveRelative(state, speed, sideways, forwardInput, yaw);
                move = PlayerPhysics.move(state, input, env, width, height, world, pushAfter);
                PlayerPhysics.afterMove(trace, move);
                climbing(state, world);

                boolean falling = state.vy <= 0.0;
                double adjustedVy;
                if (mount.levitation >= 0) {
                    // vy moves 20% of the way to 0.05 * (level + 1) each tick: level 0 from vy 0
                    // gives 0.01.
                    adjustedVy = state.vy + ((0.05 * (mount.levitation + 1) - state.vy) * 0.2);
                    trace.y *= 0.8;
                } else {
                    adjustedVy = state.vy - PlayerPhysics.effectiveGravity(env, falling);
                    trace.fallingUsed = falling;
                    // fallFlip is the gap between the two gravity choices, which adopt adds back
                    // when the falling guess was wrong.
                    trace.fallFlip = PlayerPhysics.effectiveGravity(env, falling)
                            - PlayerPhysics.effectiveGravity(env, !falling);
                }
                float vDrag = 0.98f;
                state.vx *= frictionFactor;
                // Gravity is applied before the 0.98 drag.
                state.vy = adjustedVy * vDrag;
                state.vz *= frictionFactor;
                drag = frictionFactor;
                dragY = vDrag;
                trace.x *= frictionFactor;
                trace.y *= dragY;
                trace.z *= frictionFactor;
                trace.fallFlip *= dragY;
            }
            // Effects run after movement and drag, on the final velocity.
            PlayerPhysics.effects(state, input, env, move, width, height, world, trace);

            // A strider in lava stands on its surface or floats up towards it.
            if (strider && fluids.lava && fluids.lavaHeight > 0) {
                int bx = CollisionSnapshot.floor(state.x);
                int by = CollisionSnapshot.floor(state.y);
                int bz = CollisionSnapshot.floor(state.z);
                // Above the middle of its block with no lava above, the strider stands on the
                // surface; deeper it is halved and pushed up, so vy -0.1 becomes 0.0.
                if (state.y > by + 0.5 - 9.999999747378752E-6
                        && PlayerPhysics.cell(world, bx, by + 1, bz).fluid != 2) {
                    PlayerPhysics.setOnGround(state, width, world);
                } else {
                    state.vx *= 0.5;
                    state.vy = state.vy * 0.5 + 0.05;
                    state.vz *= 0.5;
                    drag *= 0.5f;
                    dragY *= 0.5;
                    trace.x *= 0.5;
                    trace.y *= 0.5;
                    trace.z *= 0.5;
                    trace.fallFlip *= 0.5;
                }
            }
            // outOfModel is null here, so judge compares this result.
            return new PlayerPhysics.Result(state, state.x - startX, state.y - startY,
                    state.z - startZ, null, drag, dragY, wet, trace);
        } catch (PlayerPhysics.OutOfModel e) {
            // The partial state is returned with default drags and the exception message; judge
            // never compares such a result.
            PlayerPhysics.Trace fallback = new PlayerPhysics.Trace();
            fallback.x = 0.91f;
            fallback.y = 0.98f;
            fallback.z = 0.91f;
            // A bubble in the exception or in the partial trace marks the exit, which makes judge
            // skip the whole step.
            fallback.bubbleOut = e.bubble || trace.bubbled;
            return new PlayerPhysics.Result(state, state.x - startX, state.y - startY,
                    state.z - startZ, e.getMessage(), 0.91f, 0.98f, wet, fallback);
        }
    }

    /** Climbing is not modelled for mounts. */
    private static void climbing(PlayerPhysics.State state, CollisionSnapshot world) {
        // The exception becomes the trial's outOfModel message through tick's catch.
        if (PlayerPhysics.onClimbable(state, world)) {
            throw new PlayerPhysics.OutOfModel(Lang.t("cavallo su una scala", "horse on a ladder"));
        }
    }

    /** Adds the input, scaled by speed and turned by yaw, to the horizontal velocity. */
    private static void moveRelative(PlayerPhysics.State state, float speed,
                                     float sideways, float forwardInput, float yaw) {
        double rx = sideways;
        double rz = forwardInput;
        double lengthSq = rx * rx + rz * rz;
        // Input with a squared length under 1e-7 adds nothing.
        if (lengthSq < 1.0E-7) {
            return;
        }
        // Only input longer than 1 is normalised: forward 1 with sideways 0.5 has length about
        // 1.118 and becomes about 0.447 and 0.894.
        if (lengthSq > 1.0) {
            double len = Math.sqrt(lengthSq);
            if (len < 1.0E-5f) {
                return;
            }
            rx /= len;
            rz /= len;
        }
        rx *= speed;
        rz *= speed;
        float sinYaw = BoatPhysics.sin(yaw * RAD);
        float cosYaw = BoatPhysics.cos(yaw * RAD);
        // Rotates by yaw: with sin 1 and cos 0, forward input pushes velocity towards negative x.
        state.vx += rx * cosYaw - rz * sinYaw;
        state.vz += rz * cosYaw + rx * sinYaw;
    }

    /**
     * Checks the cells the move sweeps through, throwing {@link Skip} when they
     * cannot be judged.
     */
    private static void scan(double[] box, double mx, double my, double mz,
                             CollisionSnapshot world, long now, long since) {
        // The box is stretched along the movement so every cell crossed during the move is
        // checked.
        double[] r = PlayerPhysics.expandTowards(box, mx, my, mz);
        int x0 = CollisionSnapshot.floor(r[0] - 1.0E-7);
        // One extra layer below is included, so blocks under the feet are checked too.
        int y0 = CollisionSnapshot.floor(r[1] - 0.001) - 1;
        int z0 = CollisionSnapshot.floor(r[2] - 1.0E-7);
        int x1 = CollisionSnapshot.floor(r[3] + 1.0E-7);
        int y1 = CollisionSnapshot.floor(r[4] + 0.001);
        int z1 = CollisionSnapshot.floor(r[5] + 1.0E-7);

        // More than 4096 cells on any axis, or a snapshot that misses the range plus a one-cell
        // ring, skips the step as not foreign.
        if (x1 - x0 > 4096 || y1 - y0 > 4096 || z1 - z0 > 4096
                || !world.covers(x0 - 1, y0 - 1, z0 - 1, x1 + 1, y1 + 1, z1 + 1)) {
            throw new Skip(Lang.t("fuori dalla fotografia del mondo", "outside the world snapshot"), false);
        }

        String doubt = null;
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int y = y0 - 1; y <= y1 + 1; y++) {
                for (int z = z0 - 1; z <= z1 + 1; z++) {
                    CellInfo c = world.get(x, y, z);
                    // These cells skip the step at once as foreign, even after a doubt was found.
                    if (c.has(64) || c.name.endsWith("SHULKER_BOX")) {
                        throw new Skip(Lang.t("blocco fuori modello (", "out-of-model block (") + c.name + ")", true);
                    }
                    // Once a doubt is found, only the check above still runs on later cells.
                    if (doubt != null) {
                        continue;
                    }
                    if (c.has(128)) {
                        doubt = Lang.t("chunk non caricato", "chunk not loaded");
                        continue;
                    }
                    // A time of 0 counts as never changed; a change younger than since skips the
                    // step as foreign.
                    long at = world.changedAt(x, y, z);
                    if (at != 0 && now - at < since) {
                        throw new Skip(Lang.t("blocco appena cambiato", "block just changed"), true);
                    }
                    // The bubble-column doubt counts only inside the swept range, not in the outer
                    // ring.
                    if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1
                            && c.has(512)) {
                        doubt = Lang.t("colonna di bolle", "bubble column");
                    }
                }
            }
        }
        // Raised only after the full sweep, so a foreign skip anywhere wins over a doubt.
        if (doubt != null) {
            throw new Skip(doubt, false);
        }
    }

    /** Builds a snapshot around the mount, stretched towards its movement. */
    public static CollisionSnapshot snapshot(BlockSource source,
                                             double x, double y, double z,
                                             double mx, double my, double mz,
                                             long now, CollisionSnapshot previous) {
        // The box reaches twice the movement ahead, clamped to 16 per axis: mx 10 gives 16 and mx
        // -0.2 gives -0.4.
        double ax = Math.max(-SNAPSHOT_AHEAD, Math.min(SNAPSHOT_AHEAD, 2.0 * mx));
        double ay = Math.max(-SNAPSHOT_AHEAD, Math.min(SNAPSHOT_AHEAD, 2.0 * my));
        double az = Math.max(-SNAPSHOT_AHEAD, Math.min(SNAPSHOT_AHEAD, 2.0 * mz));
        // Horizontal margin on each side of the mount position, before the extra two cells.
        double side = 1.35;
        // Example: x 0.5 with ax 0.4 spans cells floor(-0.85) - 2 = -3 to floor(2.25) + 2 = 4;
        // vertically the box reaches SNAPSHOT_UP plus three cells below and MAX_HEIGHT plus
        // SNAPSHOT_UP plus two cells above, and previous is passed on as given.
        return CollisionSnapshot.buildBox(source,
                CollisionSnapshot.floor(x + Math.min(0.0, ax) - side) - 2,
                CollisionSnapshot.floor(y + Math.min(0.0, ay) - SNAPSHOT_UP - 0.001) - 3,
                CollisionSnapshot.floor(z + Math.min(0.0, az) - side) - 2,
                CollisionSnapshot.floor(x + Math.max(0.0, ax) + side) + 2,
                CollisionSnapshot.floor(y + Math.max(0.0, ay) + MAX_HEIGHT + SNAPSHOT_UP + 0.001) + 2,
                CollisionSnapshot.floor(z + Math.max(0.0, az) + side) + 2,
                now, previous);
    }
}
