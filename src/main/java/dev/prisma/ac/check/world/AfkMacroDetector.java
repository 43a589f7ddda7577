package dev.prisma.ac.check.world;

import dev.prisma.ac.check.aim.IdleAim;

/**
 * AfkMacroDetector: the rule machine behind {@link AfkMacroCheck}. It is fed one tick at a time with the
 * view, position, held keys and hand use, and returns the rule that fired on that tick, if any.
 *
 * Actions are bursts of activity separated by at least {@link #MIN_GAP} idle ticks; finished actions are
 * kept in a ring and judged for an exactly repeated start interval (PERIOD) and for exact returns to their
 * starting point (CLOSED). View turns are judged on their own: identical turn signatures (SHAPE), a constant
 * step (SPIN), and one-axis snaps read through {@link IdleAim} (RANDOM).
 */
public final class AfkMacroDetector {

    /**
     * Rule codes returned by tick. Only one is returned per tick: SPIN or SHAPE first, then an
     * action rule, then RANDOM.
     */
    public static final int NONE = 0, PERIOD = 1, CLOSED = 2, SHAPE = 3, SPIN = 4, RANDOM = 5;
    /**
     * Bit flags for held keys. RANDOM tests them with KEY_JUMP masked out, so jumping alone does
     * not stop it.
     */
    public static final int KEY_FORWARD = 1, KEY_BACK = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_JUMP = 16;

    /** Idle ticks that end an action, and that must pass before a new one opens. */
    public static final int MIN_GAP = 10;
    /** Longest action or turn burst in ticks; past it the action is dropped. */
    public static final int MAX_ACTION = 100;
    public static final int REACT = 30;
    public static final double CLOSE_POS = 0.02, CLOSE_ROT = 0.001, MIN_ROT = 0.1, MIN_POS = 0.1;
    public static final double MIN_TURN = 1.0;
    public static final int RING = 128;

    private static final int A_TRIVIAL = 0, A_CLOSED = 1, A_OPEN = 2, A_UNCLEAN = 3;
    private static final long NO_TICK = Long.MIN_VALUE, NO_DELTA = Long.MIN_VALUE;

    public int periodN = 20;
    public int closedScore = 60;
    public int turnWeight = 3;
    public int shapeN = 8;
    public int spinN = 600;
    public int randomN = 40;
    public int pureN = 200;

    /** Whether the last RANDOM hit came from the pure one-axis run rather than the off-grid run. */
    public boolean randomPure;

    /** Diagnostics: how often an action reacting to a hit cleared the gathered evidence. */
    public int presenceResets;

    /** Diagnostics: the longest run each rule reached. */
    public int maxEqual, maxClosed, maxShape, maxSpin, maxRandomOff, maxPureRun, maxRhythm, maxSnapRun;

    /** The measurement behind the last fired rule: the interval for PERIOD, the score for CLOSED, the
     *  turn length for SHAPE, the step for SPIN, the run length for RANDOM. */
    public double detail;

    private boolean have;
    private long t;

    private float pYaw, pPitch;
    private double pX, pY, pZ;
    private boolean pSneak;

    private int idle = MIN_GAP; // starts idle, so the first activity can open an action
    private boolean inAction;
    private boolean own;        // whether the action carried the player's own input
    private long onset;
    private float aYaw, aPitch;
    private double aX, aY, aZ;
    private double rotExc, posExc;
    private boolean unclean;

    private int rotIdle = MIN_GAP;
    private boolean inRot, rotBusy;
    private long rotSig;
    private int rotTicks;
    private double rotBurstExc;
    private float rYaw, rPitch;

    private long spinDelta = NO_DELTA;
    private int spinRun;

    private final long[] ringOnset = new long[RING];
    private final byte[] ringKind = new byte[RING];
    private final byte[] ringWeight = new byte[RING];
    private int ringHead, ringSize;
    private int eqRun;
    private long lastInterval = -1;

    private long lastShape;
    private int shapeRun;

    /** Tick of the last hit, NO_TICK once it is too old to explain a reaction. */
    private long stimulusAt = NO_TICK;

    private final IdleAim aim = new IdleAim();
    private int rOn, rOff, pureRun, snapRun, rhythmRun;
    private long lastGesture = NO_TICK;

    /**
     * Only the anchor flag is cleared. The full state is reset on the next tick, which then just
     * anchors.
     */
    public void reset() { have = false; }

    public int tick(float yaw, float pitch, double x, double y, double z,
                    boolean collision, int keys, boolean sneak,
                    boolean hand, boolean pushed, boolean hit,
                    double quantum, double uncertainty, boolean aimJudged) {
        t++;
        if (!have) {
            have = true;
            resetAll();
            // the first tick only anchors the previous state
            aim.tick(yaw, pitch, quantum, uncertainty, aimJudged);
            remember(yaw, pitch, x, y, z, sneak);
            return NONE;
        }
        if (hit) {
            // A hit during an action makes it unclean.
            stimulusAt = t;
            if (inAction) {
                unclean = true;
            }
        }
        boolean rot = yaw != pYaw || pitch != pPitch;
        double dx = x - pX;
        double dy = y - pY;
        double dz = z - pZ;
        // Pushed ticks never count as movement. The thresholds are 1e-6 blocks horizontally and
        // vertically.
        boolean moved = !pushed && (dx * dx + dz * dz > 1e-12 || Math.abs(dy) > 1e-6);
        boolean ownInput = rot || keys != 0 || sneak != pSneak || moved;
        // Hand use alone keeps an action going but never makes it the player's own.
        boolean active = ownInput || hand;
        int fired = NONE;

        if (rot) {
            // SPIN: the same quantised step tick after tick
            long d = quantDelta(yaw - pYaw, pitch - pPitch);
            if (d == spinDelta) {
                spinRun++;
            } else {
                spinDelta = d;
                spinRun = 1;
            }
            maxSpin = Math.max(maxSpin, spinRun);
            // SPIN fires after spinN equal steps, then the run restarts. The detail is the wrapped
            // yaw step only.
            if (spinRun >= spinN) {
                fired = SPIN;
                detail = wrap(yaw - pYaw);
                spinRun = 0;
            }

            // SHAPE: hash of the turn burst's steps and the pauses between them
            if (!rotBusy) {
                if (!inRot) {
                    inRot = true;
                    // This is the 64-bit FNV offset basis, paired with the FNV prime in mix.
                    rotSig = 1469598103934665603L;
                    rotTicks = 0;
                    rotBurstExc = 0.0;
                    rYaw = pYaw;
                    rPitch = pPitch;
                } else {
                    // The idle ticks before a step are hashed in, so the same steps with other
                    // pauses give another signature.
                    rotSig = mix(rotSig, rotIdle);
                }
                rotSig = mix(rotSig, d);
                rotTicks++;
                rotBurstExc = Math.max(rotBurstExc, Math.abs(yaw - rYaw) + Math.abs(pitch - rPitch));
                // The burst is abandoned and the SHAPE run reset. No new burst opens until MIN_GAP
                // idle ticks pass.
                if (rotTicks > MAX_ACTION) { // too long for one turn: wait for the view to rest
                    inRot = false;
                    rotBusy = true;
                    shapeRun = 0;
                }
            }
            rotIdle = 0;
        } else {
            spinRun = 0;
            spinDelta = NO_DELTA;
            rotIdle++;
            if (rotBusy && rotIdle >= MIN_GAP) {
                rotBusy = false;
            }
            if (inRot && rotIdle >= MIN_GAP) {
                // the turn burst ended: compare it to the previous one
                inRot = false;
                if (rotBurstExc >= MIN_TURN) {
                    // Only consecutive equal signatures extend the run. A burst under MIN_TURN
                    // neither counts nor breaks it.
                    shapeRun = shapeRun > 0 && rotSig == lastShape ? shapeRun + 1 : 1;
                    lastShape = rotSig;
                    maxShape = Math.max(maxShape, shapeRun);
                    if (shapeRun >= shapeN) {
                        if (fired == NONE) {
                            fired = SHAPE;
                            detail = rotTicks;
                        }
                        shapeRun = 0;
                    }
                }
            }
        }

        if (active) {
            // An action anchors at the previous tick's state, so its first step already counts
            // toward the excursion.
            if (!inAction && idle >= MIN_GAP) { // a new action anchors at the previous tick's state
                inAction = true;
                onset = t;
                aYaw = pYaw;
                aPitch = pPitch;
                aX = pX;
                aY = pY;
                aZ = pZ;
                rotExc = 0.0;
                posExc = 0.0;
                unclean = false;
                own = false;
            }
            idle = 0;

            if (inAction) {
                own |= ownInput;
                rotExc = Math.max(rotExc, Math.abs(yaw - aYaw) + Math.abs(pitch - aPitch));
                posExc = Math.max(posExc, Math.hypot(x - aX, z - aZ));
                if (collision || sneak || pushed) {
                    unclean = true;
                }
                // An action longer than MAX_ACTION ticks is dropped and clears the ring, breaking
                // the PERIOD and CLOSED runs.
                if (t - onset > MAX_ACTION) {
                    inAction = false;
                    clearActions();
                }
            }
        } else {
            idle++;
            if (pushed) {
                if (inAction) unclean = true;
            }
            // The action ends exactly at its MIN_GAP-th idle tick, and its net change is taken at
            // this tick.
            if (inAction && idle == MIN_GAP) {
                inAction = false;

                int r = finish(yaw, pitch, x, y, z);
                if (fired == NONE) fired = r;
            }
        }

        // A hit older than 140 ticks no longer explains a reaction.
        if (stimulusAt != NO_TICK && t - stimulusAt > 140) {
            stimulusAt = NO_TICK;
        }

        // RANDOM: view snaps read while standing still with no movement key held
        boolean walking = !pushed && dx * dx + dz * dz > 1e-12;
        boolean ended = aim.tick(yaw, pitch, quantum, uncertainty, aimJudged);
        if (aim.gridChanged) { rOn = 0; rOff = 0; }
        // Outside this state all RANDOM runs are cleared.
        if (aimJudged && (keys & ~KEY_JUMP) == 0 && !walking && !aim.handTurnRunning()) {
            if (ended) {
                gesture(aim.startTick);
                int r = randomTurn();
                if (fired == NONE) fired = r;
            }
            // Hand use without a view change counts as a gesture too.
            if (hand && !rot) {
                gesture(aim.now());
            }
        } else {
            clearRandom();
        }

        remember(yaw, pitch, x, y, z, sneak);
        return fired;
    }

    /** Judges a finished view turn: runs of one-axis snaps off the mouse grid, or with the other axis
     *  exactly still. */
    private int randomTurn() {
        // Kind 2 clears all runs. Only kind 1 counts as a snap.
        if (aim.kind == 2) {
            clearRandom();
            return NONE;
        }
        if (aim.kind != 1) return NONE;
        snapRun++;
        maxSnapRun = Math.max(maxSnapRun, snapRun);
        if (aim.axis == 0) {
            // a snap on both axes breaks the one-axis runs
            pureRun = 0;
            rOn = 0;
            rOff = 0;
            return NONE;
        }
        pureRun++;
        maxPureRun = Math.max(maxPureRun, pureRun);
        if (aim.grid == 1) {
            rOn++;
        } else if (aim.grid == 2) {
            rOff++;
        }
        maxRandomOff = Math.max(maxRandomOff, rOff);
        // With randomN 40, 40 off-grid snaps fire with up to 10 on-grid ones.
        if (rOff >= randomN && rOn * 4 <= rOff) {
            detail = rOff;
            randomPure = false;
            clearRandom();
            return RANDOM;
        }
        // With pureN 200, 200 one-axis snaps fire with up to 10 on-grid ones.
        if (pureRun >= pureN && rOn * 20 <= pureRun) {
            detail = pureRun;
            randomPure = true;
            clearRandom();
            return RANDOM;
        }
        return NONE;
    }

    private void gesture(long at) {
        if (lastGesture != NO_TICK) {
            long iv = at - lastGesture;
            // The gesture rhythm only feeds the maxRhythm diagnostic.
            rhythmRun = 4 <= iv && iv <= 7 ? rhythmRun + 1 : 0;
            maxRhythm = Math.max(maxRhythm, rhythmRun);
        }
        lastGesture = at;
    }

    private void clearRandom() {
        rOn = 0;
        rOff = 0;
        pureRun = 0;
        snapRun = 0;
        rhythmRun = 0;
        lastGesture = NO_TICK;
    }

    /** Classifies a finished action, stores it in the ring and judges PERIOD and CLOSED.
     *  @return PERIOD, CLOSED, or NONE */
    private int finish(float yaw, float pitch, double x, double y, double z) {
        // Actions without the player's own input never enter the ring, so they do not break the
        // PERIOD or CLOSED runs.
        if (!own) {
            return NONE;
        }
        double rotNet = Math.max(Math.abs(yaw - aYaw), Math.abs(pitch - aPitch));
        double posNet = Math.hypot(x - aX, z - aZ);
        double vNet = Math.abs(y - aY);
        int kind;
        if (rotExc < MIN_ROT && posExc < MIN_POS) {
            kind = A_TRIVIAL;
        } else if (unclean) {
            kind = A_UNCLEAN;
        } else if (rotNet < CLOSE_ROT && vNet < CLOSE_ROT
                && posNet < (posExc >= MIN_POS ? CLOSE_POS : CLOSE_ROT)) {
            // back exactly where it started; a small turn without movement proves nothing
            kind = rotExc < MIN_TURN && posExc < MIN_POS ? A_TRIVIAL : A_CLOSED;
        } else {
            kind = A_OPEN;
        }
        // an action starting shortly after a hit that moves the view or the player for good is a reaction
        boolean covert = stimulusAt != NO_TICK && onset - stimulusAt >= 1 && onset - stimulusAt <= REACT;
        if (covert) {
            stimulusAt = NO_TICK;
            // This reads as OPEN, or UNCLEAN with a net turn of at least MIN_TURN.
            if (kind == A_OPEN || kind == A_UNCLEAN && rotNet >= MIN_TURN) {
                presenceResets++;
                clearEvidence();
                return NONE;
            }
        }

        // PERIOD: interval from the previous action's onset
        if (ringSize > 0) {
            // The previous onset sits one slot behind the head. Adding RING keeps the index
            // positive, so head 0 reads slot 127.
            long iv = onset - ringOnset[(ringHead + RING - 1) % RING];
            // Trivial and unclean actions still take part in the interval chain.
            eqRun = iv == lastInterval ? eqRun + 1 : 1;
            lastInterval = iv;
            maxEqual = Math.max(maxEqual, eqRun);
        }

        ringOnset[ringHead] = onset;
        ringKind[ringHead] = (byte) kind;
        // Turns of at least MIN_TURN weigh turnWeight, clamped to 1 to 100 so the value fits a
        // byte. Other actions weigh 1.
        ringWeight[ringHead] = (byte) (rotExc >= MIN_TURN
                ? Math.max(1, Math.min(100, turnWeight)) : 1);
        ringHead = (ringHead + 1) % RING;
        ringSize = Math.min(RING, ringSize + 1);

        // eqRun 20 means 20 equal intervals in a row, which takes 21 actions.
        if (eqRun >= periodN) {
            detail = lastInterval;
            clearActions();
            return PERIOD;
        }

        // CLOSED: weighted count of closed actions back from the newest, up to the first open one
        int seen = 0;
        // Trivial and unclean actions are passed over. The walk stops at the first open action or
        // once the score is reached.
        for (int i = 1; i <= ringSize && seen < closedScore; i++) {
            int idx = (ringHead + RING - i) % RING;
            int k = ringKind[idx];
            if (k == A_CLOSED) {
                seen += ringWeight[idx];
            } else if (k == A_OPEN) {
                break;
            }
        }

        maxClosed = Math.max(maxClosed, seen);
        if (seen >= closedScore) {
            detail = seen;
            clearActions();
            return CLOSED;
        }
        return NONE;
    }

    private void clearActions() {
        // Only the size is cleared. The head keeps its place and old slots are no longer read.
        ringSize = 0;
        eqRun = 0;
        lastInterval = -1;
    }

    private void clearEvidence() {
        clearActions();
        shapeRun = 0;
    }

    private void resetAll() {
        clearEvidence();
        inAction = false;
        idle = MIN_GAP;
        inRot = false;
        rotBusy = false;
        rotIdle = MIN_GAP;
        spinRun = 0;
        spinDelta = NO_DELTA;
        stimulusAt = NO_TICK;
        aim.reset();
        clearRandom();
    }

    private void remember(float yaw, float pitch, double x, double y, double z, boolean sneak) {
        pYaw = yaw;
        pPitch = pitch;
        pX = x;
        pY = y;
        pZ = z;
        pSneak = sneak;
    }

    private static double wrap(double d) {
        // Java's % keeps the sign, so 350 wraps to -10 and -190 to 170.
        double y = d % 360.0;
        if (y > 180.0) {
            y -= 360.0;
        } else if (y < -180.0) {
            y += 360.0;
        }
        return y;
    }

    /** Packs a view step, rounded to thousandths of a degree on each axis, into one key. */
    private static long quantDelta(float dYaw, float dPitch) {
        // Yaw is wrapped before rounding, but pitch is not.
        long qy = Math.round(wrap(dYaw) * 1000.0);
        long qp = Math.round(dPitch * 1000.0);
        // Pitch keeps its low 24 bits, so a negative step stays within them. Yaw sits above them.
        return (qy << 24) ^ (qp & 0xFFFFFFL);
    }

    /** FNV-1a style hashing step. */
    private static long mix(long h, long v) { h ^= v; h *= 1099511628211L; return h; }
}
