/*
 * Predicts, for one movement update at a time, the vertical and horizontal bounds a player's move
 * should stay within, and reports in a Prediction how far the actual move goes past them. run
 * first decides whether the update can be judged at all, using unpredictableReason, a warmup count
 * and a one-update realignment grace. It then derives rise and fall limits from a carried vertical
 * velocity, a horizontal speed limit from decayed momentum plus input acceleration, and a
 * direction-aware offset. It also grades pending knockback, checks braking after knockback and
 * tracks airborne stretches. Instance fields carry the previous update's motion, ground state and
 * friction, so calls must arrive in order for a single player.
 */
package dev.prisma.ac.prediction;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.NearbySpecials;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.List;

public final class PredictionEngine {

    /**
     * Extra horizontal speed allowed on a sprint-jump update; allowedMagnitude adds it once per
     * tick, and directionalOffset adds it as a vector along the yaw.
     */
    private static final double SPRINT_JUMP_BOOST = 0.2;
    /**
     * Horizontal decay applied every tick; on ground it is multiplied by block friction, so a
     * friction of 0.6 gives 0.546.
     */
    private static final double AIR_DECAY = 0.91;
    /**
     * Per-tick tolerance on the vertical bounds, multiplied by the number of ticks an update
     * covers.
     */
    private static final double VERTICAL_TOLERANCE = 0.01;
    /**
     * Velocities smaller than this in magnitude are snapped to zero by decay; it is also the rise
     * threshold for SET pushes and a margin in the sprint-slow check.
     */
    private static final double VELOCITY_ZEROING = 0.003;

    /**
     * Number of updates a ground claim without trusted ground is believed before it is rejected,
     * once a world sample newer than the claim exists.
     */
    private static final int CLAIM_GRACE_TICKS = 2;
    /**
     * The first updates after construction are reported as unpredictable with a join reason.
     */
    private static final int WARMUP_TICKS = 5;
    /**
     * Horizontal slack per nearby pushing entity; at most four count, so this slack never exceeds
     * 0.2832.
     */
    private static final double ENTITY_PUSH = 0.0708;
    /**
     * How long, in milliseconds, a recent ceiling hit keeps the vertical bounds widened.
     */
    private static final long CEILING_MEMORY_MS = 300L;
    /**
     * Default recency window in milliseconds for block contacts that make an update unpredictable.
     */
    private static final long WORLD_WINDOW = 150L;
    /**
     * Bounce window used instead of WORLD_WINDOW when the physics protocol number is at least 776.
     */
    private static final long BOUNCE_WINDOW_262 = 400L;
    private static final long GEYSER_WINDOW = 1500L;

    private static final long PISTON_WINDOW = 1000L;

    private static final long ENTITY_SUPPORT_WINDOW = 500L;

    /**
     * Lower limit of climbMaxUp while on or near something climbable.
     */
    private static final double CLIMB_SPEED = 0.11760000000000001;

    /**
     * Largest number of ticks a single update is judged as, and the count of unsampled moves that
     * triggers the burst reasons.
     */
    private static final int STALE_MOVES = 3;

    /**
     * Number of later evaluations that keep reporting a burst reason after one has been set.
     */
    private static final int STALE_SPECIAL_HOLD = 3;

    /**
     * Prefixes of the burst reasons in each language; isStale tests reasons against them.
     */
    public static final String STALE_PREFIX = "raffica";
    public static final String STALE_PREFIX_EN = "burst";

    /**
     * Age in milliseconds of the last world sample beyond which a backlog of unsampled moves
     * counts as a server stall.
     */
    private static final long SERVER_STALL_MS = 150L;

    /**
     * Horizontal delta of the previous update; every momentum estimate starts from it.
     */
    private double lastDeltaX;
    private double lastDeltaZ;

    /**
     * Decay range of the previous update; applied to lastDeltaX and lastDeltaZ to bracket the
     * carried momentum.
     */
    private double lastDecayMin = AIR_DECAY;
    private double lastDecayMax = AIR_DECAY;

    /**
     * Whether the previous update reported a horizontal collision; if so, the candidate lists
     * include momentum with one axis zeroed.
     */
    private boolean lastCollided;

    /**
     * Vertical velocity carried into the next update. It is zero on ground and the observed deltaY
     * otherwise, but it is clamped to maxFirst when a predictable move rose too far, so one bad
     * update cannot raise later bounds.
     */
    private double velocityY;
    /**
     * Set when the previous update rose, but clearly less than it was allowed to, which suggests
     * the rise was cut short; the next fall bound then also considers a start from zero velocity.
     */
    private boolean verticalCutLast;

    /**
     * Count of ground claims accepted without trusted ground, and the time that run began; trusted
     * ground clears it, and so does support seen at or after the start.
     */
    private int pendingClaimTicks;
    private long pendingClaimSince;

    /**
     * Ground state at the end of the previous update, which is the start of this one; it enables
     * the jump and step bounds.
     */
    private boolean groundAtStart;

    /**
     * Consecutive ticks on ground, capped at 1000, passed on to push grading.
     */
    private int groundRunTicks;

    /**
     * Friction range sampled at the end of the previous update; it is 0.6 until the first update
     * has run.
     */
    private double frictionMinAtStart = 0.6;
    private double frictionMaxAtStart = 0.6;

    /**
     * Input of the previous update; sprint can still apply if either update pressed forward, and
     * inputDirections tries both directions.
     */
    private float prevInputForward;
    private float prevInputSideways;

    /**
     * Whether the player was sneaking in both context and packet state on the last update; the
     * sneak reduction applies only when this holds on two updates in a row.
     */
    private boolean prevSneakBoth;

    /**
     * Last jump power seen and the time it changed; the low-jump check waits for hold plus 500 ms
     * after a change.
     */
    private double lastJumpPower = 0.42;

    private long jumpPowerChangedAt;

    /**
     * State of the current airborne stretch; it is reset when the player leaves ground and
     * reported on every update through withAir.
     */
    private boolean airborne;
    private boolean airJumped;
    private boolean airTainted;
    private int airTicks;
    private double airStartY;
    private double airMaxRise;
    private double airApex;
    private double airDistance;
    private double airExcess;
    /**
     * Y of the last ground update, used as the start height of the next airborne stretch; it stays
     * NaN until a ground update has been seen.
     */
    private double lastGroundY = Double.NaN;

    /**
     * Remaining evaluations for which staleBurstReason reports that the player has just left a
     * special block.
     */
    private int staleSpecialTicks;

    private int warmup = WARMUP_TICKS;

    /**
     * Move index of the last ground update; judgeBrake names a push as the brake source only if
     * the push started after this.
     */
    private long lastGroundMove = -1L;

    /**
     * Set to one after any unpredictable update, so the next clean update is still skipped and
     * labelled realignment.
     */
    private int graceTicks;

    /**
     * Reason the remaining checks would give while the trident window is open; it is assigned only
     * in that window and keeps its last value otherwise.
     */
    private String afterTridentReason;

    public String getAfterTridentReason() {
        return afterTridentReason;
    }

    /**
     * Judges one update and advances the carried state. Order matters: the reason and grace gate
     * come first, then the vertical and horizontal bounds are computed from fields left by the
     * previous call, and only at the end are those fields overwritten with this update's values.
     */
    public Prediction run(PlayerData data, MovementUpdate update) {
        MovementContext c = data.getContext();
        long now = Clock.millis();
        boolean txWorking = data.getTransactions().isWorking();
        boolean groundNow = data.isGroundTrusted();
        // hold is the transaction ping plus 300 ms, the window for effects that may still be in
        // flight.
        long hold = Math.max(0, data.getTransactionPing()) + 300L;
        // The tick count is clamped to the range 1 to 3, so an update covering 5 ticks is judged
        // as 3.
        int ticks = Math.max(1, Math.min(STALE_MOVES, update.getTicks()));

        String reason = unpredictableReason(data, c, txWorking, hold, update);
        // During warmup the reason is forced to be non-null, but a reason that already exists
        // keeps priority.
        if (warmup > 0) {
            warmup--;
            reason = reason != null ? reason : Lang.t("ingresso", "join");
        }

        // predictable is computed before graceTicks changes. Example: a reason on update n sets
        // grace to 1. Update n+1 has no reason but is not predictable, is labelled realignment and
        // clears the grace. Update n+2 is judged.
        boolean predictable = reason == null && graceTicks == 0;
        if (reason != null) {
            graceTicks = 1;
        } else if (graceTicks > 0) {
            graceTicks--;
            reason = Lang.t("riallineamento", "realignment");
        }

        // Active pushes feed horizontal momentum and grading; the looser recent set widens the
        // vertical bounds and marks the update as pushed.
        List<PendingVelocity> pushes = data.getPendingVelocities().active();
        List<PendingVelocity> loosePushes = data.getPendingVelocities().recent();
        boolean pushed = !loosePushes.isEmpty();
        boolean sprintFlag = c.sprinting || c.packetSprinting;
        float inF = c.inputForward;
        float inS = c.inputSideways;

        // Sprint counts only when the input is unknown, or when forward was pressed on this update
        // or the previous one.
        boolean sprintPossible = sprintFlag
                && (!c.inputKnown || inF > 0F || prevInputForward > 0F);

        boolean sneakBoth = c.sneaking && c.packetSneaking;
        boolean sneakReduce = sneakBoth && prevSneakBoth;

        boolean claimed = update.isOnGround();
        // Trusted ground ends a run of unbacked claims, and so does support seen at or after the
        // run began. A rejected claim does not reset the counter, so later claims keep being
        // rejected until one of these happens.
        if (groundNow) {
            pendingClaimTicks = 0;
        } else if (pendingClaimTicks > 0 && c.lastSupportedAt >= pendingClaimSince) {

            pendingClaimTicks = 0;
        }
        boolean groundVertical;
        if (groundNow) {
            groundVertical = true;
        } else if (claimed) {
            // The first unbacked claim stamps the start of the run. Claims are accepted, and
            // counted, until the grace is used up and a world sample newer than the start exists;
            // while no newer sample arrives, claims keep being believed.
            if (pendingClaimTicks == 0) {
                pendingClaimSince = now;
            }
            boolean verifiable = c.sampledAt > pendingClaimSince;
            if (verifiable && pendingClaimTicks >= CLAIM_GRACE_TICKS) {
                groundVertical = false;
            } else {
                groundVertical = true;
                pendingClaimTicks++;
            }
        } else {
            groundVertical = false;
        }

        double deltaY = update.getDeltaY();
        // Rise bounds use the smallest gravity, which gives the most height, and fall bounds use
        // the largest, which gives the fastest fall; both fall back to 0.08 when attributes are
        // unknown.
        double gravityUp = gravityForRise(c, hold);
        double gravityDown = Math.max(0.0, c.attributesKnown ? c.attrGravityMax : 0.08);
        double jumpPower = jumpPower(c);
        // Record when the jump power changes, so the low-jump check below waits for it to settle.
        if (Math.abs(jumpPower - lastJumpPower) > 1e-6) {
            lastJumpPower = jumpPower;
            jumpPowerChangedAt = now;
        }
        double stepHeight = c.attributesKnown ? Math.max(0.6, c.attrStep) : 0.6;
        boolean ceilingRecent = now - c.ceilingAt < CEILING_MEMORY_MS;

        // First-tick bound and cumulative rise computed from the carried velocity; for example,
        // velocityY 0.42 with gravity 0.08 gives a first tick of (0.42 - 0.08) * 0.98 = 0.3332.
        double gravityFirst = decay(velocityY, gravityUp);
        double maxFirst = gravityFirst;
        double maxUp = prefixMax(gravityFirst, gravityUp, ticks);
        double expectedY = gravityFirst;
        // An update that starts on ground may be a jump that replaces the carried velocity, so the
        // jump power becomes both an upper bound and the expected first tick.
        if (groundAtStart) {
            maxFirst = Math.max(maxFirst, jumpPower);
            maxUp = Math.max(maxUp, prefixMax(jumpPower, gravityUp, ticks));
            expectedY = jumpPower;
        }
        double gravityFirstDown = decay(velocityY, gravityDown);
        double minFirst = gravityFirstDown;
        // After a cut-short rise the real velocity may already be zero, so the fall bound also
        // allows a start from rest: decay(0, 0.08) = -0.0784.
        if (verticalCutLast) {
            minFirst = Math.min(minFirst, decay(0.0, gravityDown));
        }

        // Saved before pushes are applied, so push grading sees the fall bound without any push
        // influence.
        double minFirstNoPush = minFirst;
        // A SET push replaces vertical velocity with p.y, and an ADD push adds p.y to the decayed
        // velocity; either can raise the rise bounds and lower the first-tick fall bound.
        for (PendingVelocity p : loosePushes) {
            double startUp = p.kind == PendingVelocity.Kind.SET ? p.y : gravityFirst + p.y;
            double startDown = p.kind == PendingVelocity.Kind.SET ? p.y : gravityFirstDown + p.y;
            maxFirst = Math.max(maxFirst, startUp);
            maxUp = Math.max(maxUp, prefixMax(startUp, gravityUp, ticks));
            minFirst = Math.min(minFirst, startDown);
        }
        // With ground at either end the move may be a step, so any rise up to the step height is
        // allowed.
        if (groundVertical || groundAtStart) {

            maxUp = Math.max(maxUp, stepHeight);
        }
        if (groundVertical) {
            expectedY = 0.0;
        }
        // Positive when the rise exceeds the largest allowed prefix sum plus tolerance; for
        // example, maxUp 0.42 over one tick with deltaY 0.5 gives 0.5 - 0.43 = 0.07.
        double verticalOffset = deltaY - (maxUp + VERTICAL_TOLERANCE * ticks);

        // A jump update starts on ground, ends airborne and rises. Its deficit is measured only
        // for a single clean tick with no pushes and no recent ceiling, once the jump power has
        // been stable for hold plus 500 ms. Power 0.42 with deltaY 0.40 gives 0.015, which marks a
        // low jump and rules out the sprint-jump boost.
        boolean jumpTick = groundAtStart && !groundVertical && deltaY > 0;
        double jumpDeficit = 0.0;
        if (jumpTick && ticks == 1 && !pushed && !ceilingRecent
                && now - jumpPowerChangedAt > hold + 500) {
            jumpDeficit = jumpPower - deltaY - 0.005;
        }
        boolean lowJump = jumpDeficit > 0.0;

        // The fall bound is the lowest prefix sum; a recent ceiling also allows a fall from rest.
        // downwardOffset is positive when deltaY lies below that bound by more than the tolerance.
        double minDown = prefixMin(minFirst, gravityDown, ticks);
        if (ceilingRecent) {
            minDown = Math.min(minDown, prefixMin(decay(0.0, gravityDown), gravityDown, ticks));
        }
        double downwardOffset = minDown - deltaY - VERTICAL_TOLERANCE * ticks;

        double speedBase = speedBase(c);
        // Without attributes the sneak factor starts at 0.3 and grows 0.15 per swift-sneak level,
        // capped at 1, so level 2 gives 0.6.
        double sneakFactor = c.attributesKnown ? c.attrSneak
                : Math.min(1.0, 0.3 + 0.15 * c.swiftSneak);

        boolean diagonal = !c.inputKnown || (c.inputForward != 0 && c.inputSideways != 0);

        // The acceleration that includes the item-use slowdown is only reported, as allowedItem;
        // the one without it drives the main checks.
        double itemFactor = c.usingItem ? maxUseSpeed(c) : 1.0;
        double accelItem = MovementPredictor.accelerationFromAttribute(groundAtStart,
                frictionMinAtStart, speedBase, sprintPossible, sneakReduce, sneakFactor,
                itemFactor, diagonal);
        double accelFree = MovementPredictor.accelerationFromAttribute(groundAtStart,
                frictionMinAtStart, speedBase, sprintPossible, sneakReduce, sneakFactor,
                1.0, diagonal);

        // Decay range across the start and end states: a side on ground uses friction times 0.91,
        // a side in the air uses 0.91 alone. The maximum bounds momentum now, and both ends are
        // stored for the next update.
        double startDecay = groundAtStart ? frictionMaxAtStart * AIR_DECAY : AIR_DECAY;
        double endDecay = groundNow ? c.frictionMax * AIR_DECAY : AIR_DECAY;
        double decayMax = Math.max(startDecay, endDecay);
        double decayMin = Math.min(groundAtStart ? frictionMinAtStart * AIR_DECAY : AIR_DECAY,
                groundNow ? c.frictionMin * AIR_DECAY : AIR_DECAY);

        // Momentum is the previous horizontal speed at the most generous decay. A SET push can
        // only raise it to the push magnitude, while an ADD push adds its magnitude on top when
        // that magnitude is positive.
        double momentum = Math.hypot(lastDeltaX, lastDeltaZ) * lastDecayMax;
        for (PendingVelocity p : pushes) {
            double h = p.horizontal();
            momentum = p.kind == PendingVelocity.Kind.SET
                    ? Math.max(momentum, h) : Math.max(momentum, momentum + h);
        }
        double pushSlack = ENTITY_PUSH * Math.min(4, c.nearbyPushers);
        // The sprint-jump boost applies only to a rising update that starts on ground, with sprint
        // possible and no low jump detected.
        boolean boostPossible = groundAtStart && deltaY > 0 && sprintPossible && !lowJump;

        double allowedFree = allowedMagnitude(momentum, accelFree, decayMax, ticks, boostPossible, pushSlack);
        double allowedItem = allowedMagnitude(momentum, accelItem, decayMax, ticks, boostPossible, pushSlack);

        // Magnitude-only excess; the directional excess replaces it when larger, but it is
        // computed only for single-tick updates and stays negative infinity otherwise.
        double magnitudeOffset = update.getDeltaXZ() - allowedFree;
        double directional = Double.NEGATIVE_INFINITY;
        // A collision on the previous update, or a recent wall contact, means one axis of momentum
        // may have been zeroed.
        boolean collisionPossible = lastCollided
                || MovementContext.recent(c.lastWallAt, WORLD_WINDOW);
        if (ticks == 1) {
            directional = directionalOffset(update.getDeltaX(), update.getDeltaZ(), c,
                    pushes, accelFree, boostPossible, pushSlack, inF, inS, collisionPossible);
        }

        double horizontalOffset = Math.max(magnitudeOffset, directional);

        int slowCount = data.getAttackSlowCount();
        // Each attack slowdown multiplies the expected push momentum by 0.6, with at most four
        // counted; two attacks give 0.36.
        double slowFactor = Math.pow(0.6, Math.min(4, slowCount));
        // Pushes are judged only on predictable single-tick updates; otherwise each gets a
        // zero-deficit offer, except a mixed ADD push, which is only marked.
        gradePushes(data, update, c, pushes, predictable && ticks == 1, accelFree,
                boostPossible, pushSlack, inF, inS, ceilingRecent, jumpPower, slowFactor,
                groundRunTicks, minFirstNoPush, collisionPossible);

        // Stays NaN unless the player is climbing now or was recently; otherwise it takes the
        // largest of the climb speed, the decayed velocity, a jump, the push starts and the step
        // height.
        double climbMaxUp = Double.NaN;
        if (c.onClimbable || MovementContext.recent(c.lastClimbableAt, WORLD_WINDOW)) {

            climbMaxUp = Math.max(CLIMB_SPEED, Math.max(gravityFirst, groundAtStart ? jumpPower : 0.0));
            for (PendingVelocity p : loosePushes) {
                climbMaxUp = Math.max(climbMaxUp,
                        p.kind == PendingVelocity.Kind.SET ? p.y : gravityFirst + p.y);
            }
            if (groundVertical || groundAtStart) {
                climbMaxUp = Math.max(climbMaxUp, stepHeight);
            }
        }

        Prediction prediction = new Prediction(predictable, reason, allowedFree,
                update.getDeltaXZ(), expectedY, verticalOffset, horizontalOffset,
                downwardOffset, jumpDeficit);
        prediction.withDetail(magnitudeOffset, directional, allowedItem, jumpTick,
                groundAtStart, groundVertical, pushed, ticks, jumpPower, stepHeight, maxUp);
        prediction.withClimb(climbMaxUp);

        // The braking and sprint-slow checks need a predictable single-tick update after warmup.
        if (predictable && ticks == 1 && warmup == 0) {
            judgeBrake(prediction, update, c, pushes, loosePushes, accelFree, pushSlack,
                    inF, inS, slowFactor, collisionPossible);

            // When an attack slowdown is certain and nothing else could explain the motion, the
            // allowance is recomputed with momentum cut to 60%, and any excess means speed was
            // kept. A last speed of 0.3 with decay 0.546 gives 0.3 * 0.546 * 0.6 ≈ 0.098.
            if (data.isAttackSlowCertain() && pushes.isEmpty() && !collisionPossible) {
                double slowed = Math.hypot(lastDeltaX, lastDeltaZ) * lastDecayMax * 0.6;
                double allowedSlow = allowedMagnitude(slowed, accelFree, decayMax, 1,
                        boostPossible, pushSlack);
                prediction.withKeepSprint(update.getDeltaXZ() - allowedSlow - VELOCITY_ZEROING,
                        allowedSlow);
            }
        }

        trackAir(prediction, update, groundVertical, jumpTick, predictable,
                pushed, ticks, jumpPower, gravityUp, horizontalOffset);

        // Carry this update's motion into the next call; these assignments overwrite values read
        // above, so they must stay at the end.
        lastDeltaX = update.getDeltaX();
        lastDeltaZ = update.getDeltaZ();
        lastDecayMin = decayMin;
        lastDecayMax = decayMax;
        lastCollided = update.isHorizontalCollision();
        // Velocity resets on ground. A predictable rise beyond maxFirst is clamped to maxFirst;
        // otherwise the observed delta is kept, and a rise that is not negative but clearly below
        // maxFirst is flagged as cut short.
        if (groundVertical) {
            velocityY = 0.0;
            verticalCutLast = false;
        } else if (predictable && deltaY > maxFirst + VERTICAL_TOLERANCE) {
            velocityY = maxFirst;
            verticalCutLast = false;
        } else {
            velocityY = deltaY;
            verticalCutLast = deltaY >= -1e-9 && maxFirst > 0
                    && deltaY < maxFirst - 0.001;
        }
        groundAtStart = groundVertical;

        // The ground run grows by the ticks covered, capped at 1000, and resets on any airborne
        // update.
        groundRunTicks = groundVertical ? Math.min(1000, groundRunTicks + ticks) : 0;
        if (groundVertical) {
            lastGroundMove = data.getMoveIndex();
        }
        frictionMinAtStart = c.frictionMin;
        frictionMaxAtStart = c.frictionMax;

        prevInputForward = inF;
        prevInputSideways = inS;
        prevSneakBoth = sneakBoth;
        return prediction;
    }

    /**
     * Builds up one airborne stretch across updates and reports it on each of them. On the first
     * ground update after it, the landing is reported once, with the taint widened by that
     * update's own unpredictability or push, and the state is reset.
     */
    private void trackAir(Prediction prediction, MovementUpdate update, boolean groundEnd,
                          boolean jumpTick, boolean predictable, boolean pushed, int ticks,
                          double jumpPower, double gravity, double horizontalOffset) {
        if (!groundEnd) {
            if (!airborne) {

                airborne = true;
                airJumped = jumpTick;
                airTainted = false;
                airTicks = 0;

                // The start height is the last ground Y, or the position before this move if no
                // ground update has been seen yet.
                airStartY = Double.isNaN(lastGroundY)
                        ? update.getY() - update.getDeltaY() : lastGroundY;
                airMaxRise = 0.0;
                airDistance = 0.0;
                airExcess = 0.0;
                // Apex is the height a jump of this power reaches; it keeps the largest value seen
                // during the stretch.
                airApex = apex(jumpPower, gravity);
            }
            airTicks++;
            airDistance += update.getDeltaXZ();
            airExcess += Math.max(0.0, horizontalOffset);
            airMaxRise = Math.max(airMaxRise, update.getY() - airStartY);
            airApex = Math.max(airApex, apex(jumpPower, gravity));
            // Any unpredictable, pushed or multi-tick update taints the whole stretch.
            airTainted |= !predictable || pushed || ticks > 1;
            prediction.withAir(true, airJumped, airTainted, airTicks,
                    airMaxRise, airApex, airDistance, airExcess);
            return;
        }

        if (airborne) {
            prediction.withLanding(airJumped, airTainted || !predictable || pushed,
                    airTicks, airDistance, airExcess);
        }
        airborne = false;
        lastGroundY = update.getY();
        prediction.withAir(false, false, false, 0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Sums the positive per-tick rises from an impulse until the velocity stops being positive,
     * stopping after 60 ticks even if gravity is tiny. For 0.42 with gravity 0.08 this is 0.42 +
     * 0.3332 + 0.2481 + 0.1648 + 0.0831 + 0.0030 ≈ 1.2522.
     */
    static double apex(double impulse, double gravity) {
        double sum = 0.0;
        double v = impulse;
        for (int i = 0; i < 60 && v > 0.0; i++) {
            sum += v;
            v = decay(v, gravity);
        }
        return sum;
    }

    /**
     * One tick of vertical motion: subtract gravity, scale by 0.98, and return zero if the result
     * is smaller than 0.003 in magnitude; decay(0.42, 0.08) = 0.3332.
     */
    static double decay(double v, double gravity) {
        double next = (v - gravity) * 0.98;
        return Math.abs(next) < VELOCITY_ZEROING ? 0.0 : next;
    }

    /**
     * Largest running sum of the per-tick vertical deltas, beginning with first; this is the
     * highest point reachable when one update covers several ticks. prefixMax(0.42, 0.08, 2) =
     * 0.42 + 0.3332 = 0.7532.
     */
    static double prefixMax(double first, double gravity, int ticks) {
        double sum = first;
        double best = first;
        double v = first;
        for (int i = 1; i < ticks; i++) {
            v = decay(v, gravity);
            sum += v;
            best = Math.max(best, sum);
        }
        return best;
    }

    /**
     * Lowest running sum, the counterpart of prefixMax; prefixMin(-0.0784, 0.08, 2) = -0.0784 -
     * 0.1552 = -0.2336.
     */
    static double prefixMin(double first, double gravity, int ticks) {
        double sum = first;
        double best = first;
        double v = first;
        for (int i = 1; i < ticks; i++) {
            v = decay(v, gravity);
            sum += v;
            best = Math.min(best, sum);
        }
        return best;
    }

    /**
     * Distance allowed over the ticks: each tick adds acceleration to the carried speed, counts
     * that speed, then decays it. Momentum 0.2, accel 0.1 and decay 0.546 allow 0.3 for one tick
     * and 0.3 + 0.2638 = 0.5638 for two, before boost and push slack.
     */
    private static double allowedMagnitude(double momentum, double accel, double decay,
                                           int ticks, boolean boost, double pushSlack) {
        double allowed = 0.0;
        double carried = momentum;
        for (int i = 0; i < ticks; i++) {
            carried += accel;
            allowed += carried;
            carried *= decay;
        }
        if (boost) {
            allowed += SPRINT_JUMP_BOOST * ticks;
        }
        return allowed + pushSlack;
    }

    /**
     * Recent slow falling caps the rise gravity at 0.01, and a negative value is clamped to zero.
     */
    private static double gravityForRise(MovementContext c, long hold) {
        double g = c.attributesKnown ? c.attrGravityMin : 0.08;
        if (MovementContext.recent(c.lastSlowFallingAt, hold)) {
            g = Math.min(g, 0.01);
        }
        return Math.max(0.0, g);
    }

    /**
     * Jump boost adds 0.1 per amplifier level, so amplifier 2 gives 0.42 + 0.2 = 0.62 when
     * attributes are unknown.
     */
    private static double jumpPower(MovementContext c) {
        double base = c.attributesKnown ? c.attrJump : 0.42;
        return base + 0.1 * Math.max(0, c.jumpBoostAmplifier);
    }

    /**
     * Highest item-use speed factor listed in the context, never below 0.2.
     */
    public static double maxUseSpeed(MovementContext c) {
        float[] speeds = c.useSpeeds;
        double max = 0.2;
        if (speeds != null) {
            for (float s : speeds) {
                max = Math.max(max, s);
            }
        }
        return max;
    }

    /**
     * Uses the attribute speed when it is known. Otherwise it scales 0.1 up by 20% per speed level
     * and down by 15% per slowness level, floored at zero: speed 2 with slowness 1 gives 0.1 * 1.4
     * * 0.85 = 0.119.
     */
    private static double speedBase(MovementContext c) {
        if (c.attributesKnown) {
            return Math.max(0.0, c.attrSpeed);
        }
        double base = 0.1;
        if (c.speedAmplifier > 0) {
            base *= 1.0 + 0.2 * c.speedAmplifier;
        }
        if (c.slownessAmplifier > 0) {
            base *= Math.max(0.0, 1.0 - 0.15 * c.slownessAmplifier);
        }
        return base;
    }

    /**
     * Measures how much of the move's per-axis displacement no plausible velocity accounts for.
     * Candidates are segments between the min- and max-decayed previous motion, plus axis-zeroed
     * copies after a collision and one segment per push. Each segment is sampled at five points,
     * with and without the boost vector, and with input acceleration from zero to full in eleven
     * steps along each input direction. The smallest unexplained amount, less a radius and a
     * sampling slack, is returned.
     */
    private double directionalOffset(double dx, double dz, MovementContext context,
                                     List<PendingVelocity> pushes, double accel,
                                     boolean boostPossible, double pushSlack,
                                     float inF, float inS, boolean collisionPossible) {
        boolean inputsKnown = context.inputKnown && context.yawKnown;
        double[][] dirs = inputsKnown ? inputDirections(context.yaw, inF, inS) : null;
        double[] boost = null;
        double extraRadius = 0.0;
        // With a known yaw the boost is a vector along the facing; without yaw it could point
        // anywhere, so it widens the radius instead.
        if (boostPossible) {
            if (context.yawKnown) {

                double rad = Math.toRadians(context.yaw);
                boost = new double[] {-Math.sin(rad) * SPRINT_JUMP_BOOST, Math.cos(rad) * SPRINT_JUMP_BOOST};
            } else {
                extraRadius += SPRINT_JUMP_BOOST;
            }
        }

        List<double[]> segments = new ArrayList<>(6);
        double sx = lastDeltaX;
        double sz = lastDeltaZ;

        // Each segment holds a start x and z followed by an end x and z.
        segments.add(new double[] {sx * lastDecayMin, sz * lastDecayMin, sx * lastDecayMax, sz * lastDecayMax});
        if (collisionPossible) {

            segments.add(new double[] {0.0, sz * lastDecayMin, 0.0, sz * lastDecayMax});
            segments.add(new double[] {sx * lastDecayMin, 0.0, sx * lastDecayMax, 0.0});
            segments.add(new double[] {0.0, 0.0, 0.0, 0.0});
        }

        for (PendingVelocity p : pushes) {
            if (p.kind == PendingVelocity.Kind.SET) {
                segments.add(new double[] {p.x, p.z, p.x, p.z});
            } else {
                segments.add(new double[] {sx * lastDecayMin + p.x, sz * lastDecayMin + p.z,
                        sx * lastDecayMax + p.x, sz * lastDecayMax + p.z});
            }
        }

        // Base radius, plus push slack, plus the boost when yaw is unknown, plus 10% of the
        // acceleration when inputs are known.
        double radius = 0.0031 + pushSlack + extraRadius
                + (inputsKnown ? 0.1 * accel : 0.0);

        double best = Double.MAX_VALUE;
        double maxSegment = 0.0;
        for (double[] seg : segments) {
            maxSegment = Math.max(maxSegment, Math.hypot(seg[2] - seg[0], seg[3] - seg[1]));
            for (int k = 0; k <= 4; k++) {
                double mx = seg[0] + (seg[2] - seg[0]) * k / 4.0;
                double mz = seg[1] + (seg[3] - seg[1]) * k / 4.0;
                for (int b = 0; b < (boost != null ? 2 : 1); b++) {
                    double bx = mx + (b == 1 ? boost[0] : 0.0);
                    double bz = mz + (b == 1 ? boost[1] : 0.0);
                    // Unknown input may accelerate in any direction, so the acceleration is
                    // subtracted from the remaining length; known input that is empty adds no
                    // acceleration.
                    if (!inputsKnown) {

                        best = Math.min(best, unexplained(dx, dz, bx, bz) - accel);
                    } else if (dirs.length == 0) {
                        best = Math.min(best, unexplained(dx, dz, bx, bz));
                    } else {
                        for (double[] dir : dirs) {
                            for (int t = 0; t <= 10; t++) {
                                double a = accel * t / 10.0;
                                best = Math.min(best, unexplained(dx, dz, bx + dir[0] * a, bz + dir[1] * a));
                            }
                        }
                    }
                }
            }
        }

        // Sampling at quarter steps leaves every point of a segment within an eighth of its length
        // of a sample, hence maxSegment / 8.
        double slack = maxSegment / 8.0 + (inputsKnown ? accel * 0.05 : 0.0);
        return best - radius - slack;
    }

    /**
     * For each push that is not superseded, records its start state on its first confirmed move
     * and notes the slow factor. On judgeable updates where the push is not mixed with another, it
     * offers a deficit: how far the move fell short of carrying the push, horizontally and
     * vertically.
     */
    private void gradePushes(PlayerData data, MovementUpdate update, MovementContext context,
                             List<PendingVelocity> pushes, boolean judgeable, double accel,
                             boolean boostPossible, double pushSlack, float inF, float inS,
                             boolean ceilingRecent, double jumpPower, double slowFactor,
                             int groundRun, double minFirstY, boolean collisionPossible) {
        if (pushes.isEmpty()) {
            return;
        }
        boolean inputsKnown = context.inputKnown && context.yawKnown;
        double[][] dirs = inputsKnown ? inputDirections(context.yaw, inF, inS) : null;
        boolean wallsFresh = Clock.millis() - context.blockedAt < 250L;
        double startX = update.getX() - update.getDeltaX();
        double startY = update.getY() - update.getDeltaY();
        double startZ = update.getZ() - update.getDeltaZ();
        long move = data.getMoveIndex();
        boolean sprint = context.packetSprinting || context.sprinting;

        for (PendingVelocity p : pushes) {
            if (p.isSuperseded()) {
                continue;
            }

            // An ADD push is mixed whenever any other push is present; a SET push is mixed only by
            // an ADD push with a larger beforeSeq. Mixed pushes are marked concurrent and are not
            // judged.
            boolean mixedHere = false;
            for (PendingVelocity q : pushes) {
                if (q == p) {
                    continue;
                }
                if (p.kind == PendingVelocity.Kind.ADD
                        || (q.kind == PendingVelocity.Kind.ADD && q.getBeforeSeq() > p.getBeforeSeq())) {
                    mixedHere = true;
                }
            }
            boolean add = p.kind == PendingVelocity.Kind.ADD;
            if (mixedHere) {
                p.markConcurrent();
            }
            double h = p.horizontal();
            // Pushes with less than 0.05 horizontal get no direction, so only their vertical part
            // is judged.
            double ux = h >= 0.05 ? p.x / h : 0.0;
            double uz = h >= 0.05 ? p.z / h : 0.0;

            double momX = 0.0;
            double momZ = 0.0;
            double momAlong = 0.0;
            // For an ADD push, the momentum candidate with the smallest component along the push
            // is chosen, which is the least help the earlier motion could have given.
            if (add) {
                double bestAlong = Double.MAX_VALUE;
                for (double d : new double[] {lastDecayMin, lastDecayMax}) {
                    double[][] cands = collisionPossible
                            ? new double[][] {
                                {lastDeltaX * d, lastDeltaZ * d},
                                {0.0, lastDeltaZ * d},
                                {lastDeltaX * d, 0.0},
                                {0.0, 0.0}
                            }
                            : new double[][] {{lastDeltaX * d, lastDeltaZ * d}};
                    for (double[] m : cands) {
                        double along = h >= 0.05 ? m[0] * ux + m[1] * uz : 0.0;
                        if (along < bestAlong) {
                            bestAlong = along;
                            momX = m[0];
                            momZ = m[1];
                        }
                    }
                }
                momAlong = bestAlong;
            }

            // An ADD push starts from the fall bound plus its own vertical part, while a SET push
            // starts at p.y.
            double startVy = add ? minFirstY + p.y : p.y;
            if (p.isFirstConfirmedMove()) {
                p.noteStart(startX, startY, startZ,
                        add ? momX + p.x : p.x, startVy, add ? momZ + p.z : p.z,
                        groundAtStart, move);
            }
            p.noteSlow(slowFactor);

            if (judgeable && !mixedHere) {
                // A jump counts as seen if the rise beats the push start, and as possibly hidden
                // if the push alone already reaches the jump power or a ceiling cut the rise;
                // either case allows the boost.
                boolean jumpSeen = groundAtStart && update.getDeltaY() > startVy + 0.002;
                boolean jumpHidden = groundAtStart && (startVy >= jumpPower - 0.002 || ceilingRecent);
                boolean boostHere = boostPossible && (jumpSeen || jumpHidden);

                double deficitH = 0.0;
                double taken = 1.0;
                if (h >= 0.05) {
                    // taken is the share of the push carried along its direction beyond momentum;
                    // a SET push of 0.4 along x with deltaX 0.3 gives 0.75.
                    double proj = update.getDeltaX() * ux + update.getDeltaZ() * uz;
                    taken = (proj - momAlong) / h;
                    // Input can work against the push by the share of acceleration along the most
                    // opposing direction plus 10%, or by the full acceleration when input is
                    // unknown; the boost counts only as far as it points against the push.
                    double against;
                    if (!inputsKnown) {
                        against = accel;
                    } else {
                        double worst = 0.0;
                        for (double[] dir : dirs) {
                            worst = Math.min(worst, dir[0] * ux + dir[1] * uz);
                        }
                        against = -worst * accel + 0.1 * accel;
                    }
                    if (boostHere) {
                        if (context.yawKnown) {
                            double rad = Math.toRadians(context.yaw);
                            double along = -Math.sin(rad) * ux + Math.cos(rad) * uz;
                            against += Math.max(0.0, -along) * SPRINT_JUMP_BOOST;
                        } else {
                            against += SPRINT_JUMP_BOOST;
                        }
                    }
                    double base = add ? momAlong + h : h;
                    if (base > 0.0) {
                        base *= slowFactor;
                    }
                    // Smallest projection expected: for that SET push, with unknown input, accel
                    // 0.1 and no pushers, it is 0.4 - 0.1 - 0.003 = 0.297, so deltaX 0.2 leaves a
                    // deficit of 0.097.
                    double minProj = base - against - pushSlack - 0.003;
                    // A fresh block on the side the push points toward removes that axis's share
                    // of the expectation. No horizontal deficit is set if more than 0.3 of the
                    // push direction lies on a blocked axis, or if an ADD push meets a player
                    // sneaking on ground.
                    boolean nearX = wallsFresh && (p.x > 0 ? context.blockedPosX : context.blockedNegX);
                    boolean nearZ = wallsFresh && (p.z > 0 ? context.blockedPosZ : context.blockedNegZ);
                    boolean wallX = nearX && Math.abs(ux) > 0.3;
                    boolean wallZ = nearZ && Math.abs(uz) > 0.3;

                    if (nearX && base > 0.0) {
                        minProj -= base * ux * ux;
                    }
                    if (nearZ && base > 0.0) {
                        minProj -= base * uz * uz;
                    }

                    boolean edgeSneak = add && groundAtStart
                            && (context.sneaking || context.packetSneaking);
                    if (!wallX && !wallZ && !edgeSneak) {
                        deficitH = Math.max(0.0, minProj - proj);
                    }
                }

                double deficitV = 0.0;

                // A vertical deficit applies once the push start rises above 0.05 for an ADD push,
                // or above the zeroing threshold for a SET push, and no ceiling was hit recently.
                // With no horizontal direction, taken becomes the vertical share.
                double minRise = add ? 0.05 : VELOCITY_ZEROING;
                if (startVy > minRise && !ceilingRecent) {
                    deficitV = Math.max(0.0, startVy - update.getDeltaY() - 0.003);
                    if (h < 0.05) {
                        taken = update.getDeltaY() / startVy;
                    }
                }
                // Both deficits are combined as one Euclidean length.
                p.offer(Math.hypot(deficitH, deficitV), taken, groundAtStart, jumpSeen,
                        groundRun, sprint, move);
            } else if (add && mixedHere) {
                p.markMixed();
            } else {
                p.offer(0.0, 1.0);
            }
        }
    }

    /**
     * Checks whether an airborne player lost more speed than input allows after knockback. It runs
     * only when the update starts in the air, with no active pushes, no collision and no freshly
     * blocked side, with a recent horizontal push of at least 0.1, and with every recent ADD push
     * already graded. The expected carry is the last motion at minimum decay, and the check is
     * skipped when that is under 0.06.
     */
    private void judgeBrake(Prediction prediction, MovementUpdate update, MovementContext c,
                            List<PendingVelocity> pushes, List<PendingVelocity> loosePushes,
                            double accel, double pushSlack, float inF, float inS,
                            double slowFactor, boolean collisionPossible) {
        if (groundAtStart) {
            return;
        }
        if (!pushes.isEmpty() || collisionPossible || update.isHorizontalCollision()
                || (MovementContext.recent(c.blockedAt, 250L)
                && (c.blockedPosX || c.blockedNegX || c.blockedPosZ || c.blockedNegZ))) {
            return;
        }
        boolean afterKnockback = false;
        PendingVelocity source = null;
        for (PendingVelocity p : loosePushes) {

            if (p.kind == PendingVelocity.Kind.ADD && !p.isGraded()) {
                return;
            }

            if (p.horizontal() >= 0.1) {
                afterKnockback = true;
                // A push counts as the source only if it started after the last ground update and
                // is neither superseded nor concurrent; the last such push in the list wins.
                if (!p.isSuperseded() && !p.isConcurrent() && p.getStartMove() > lastGroundMove) {
                    source = p;
                }
            }
        }
        if (!afterKnockback) {
            return;
        }
        double ex = lastDeltaX * lastDecayMin;
        double ez = lastDeltaZ * lastDecayMin;
        double e = Math.hypot(ex, ez);
        if (e < 0.06) {
            return;
        }
        double ux = ex / e;
        double uz = ez / e;
        boolean inputsKnown = c.inputKnown && c.yawKnown;
        double against;
        if (inputsKnown) {
            double worst = 0.0;
            for (double[] dir : inputDirections(c.yaw, inF, inS)) {
                worst = Math.min(worst, dir[0] * ux + dir[1] * uz);
            }
            against = -worst * accel + 0.1 * accel;
        } else {
            against = accel;
        }
        double proj = update.getDeltaX() * ux + update.getDeltaZ() * uz;
        // Expected projection minus input, push slack and margins; withBrake receives how far the
        // move fell short of it.
        double minProj = e * slowFactor - against - pushSlack - 0.003 - 0.001;
        prediction.withBrake(minProj - proj, e);
        prediction.withBrakePush(source);
    }

    /**
     * World directions of the current and previous input, dropping one that is missing or
     * duplicate; the result is empty when neither input is pressed.
     */
    private double[][] inputDirections(float yaw, float inF, float inS) {
        double[] now = worldDirection(yaw, inF, inS);
        double[] prev = worldDirection(yaw, prevInputForward, prevInputSideways);
        if (now == null && prev == null) {
            return new double[0][];
        }
        if (now == null) {
            return new double[][] {prev};
        }
        if (prev == null || (Math.abs(now[0] - prev[0]) < 1e-6 && Math.abs(now[1] - prev[1]) < 1e-6)) {
            return new double[][] {now};
        }
        return new double[][] {now, prev};
    }

    /**
     * Unit world direction of an input at a yaw: forward at yaw 0 gives (0, 1) and forward at yaw
     * 90 gives (-1, 0). Diagonal input is normalized first, and no input returns null.
     */
    private static double[] worldDirection(float yaw, float forward, float sideways) {
        double len = Math.hypot(forward, sideways);
        if (len < 1e-6) {
            return null;
        }
        double f = forward / len;
        double s = sideways / len;
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        return new double[] {s * cos - f * sin, f * cos + s * sin};
    }

    /**
     * Length of the part of a displacement that a predicted vector does not cover, combined over
     * both axes.
     */
    static double unexplained(double dx, double dz, double px, double pz) {
        double ex = axisExcess(dx, px);
        double ez = axisExcess(dz, pz);
        return Math.sqrt(ex * ex + ez * ez);
    }

    /**
     * Per axis: nothing if the axis did not move, all of it if the prediction is zero or points
     * the other way, and otherwise the amount beyond the prediction. d 0.3 with p 0.2 gives 0.1;
     * with p -0.2 it gives 0.3.
     */
    private static double axisExcess(double d, double p) {
        if (d == 0.0) {
            return 0.0;
        }
        if (p == 0.0 || (d > 0) != (p > 0)) {
            return Math.abs(d);
        }
        return Math.max(0.0, Math.abs(d) - Math.abs(p));
    }

    /**
     * Returns the first matching reason in a fixed order: death, creative mode, server stall,
     * block contacts with their recency windows, the trident window, then afterTrident. null means
     * the update can be predicted.
     */
    private String unpredictableReason(PlayerData data, MovementContext c, boolean txWorking,
                                       long hold, MovementUpdate update) {
        if (c.dead) {
            return Lang.t("giocatore morto", "dead player");
        }
        if (c.creative) {

            return Lang.t("creativa", "creative");
        }

        String serverStall = serverStallReason(data, c);
        if (serverStall != null) {
            return serverStall;
        }

        if (data.isInLiquid()
                || MovementContext.recent(c.lastWaterAt, WORLD_WINDOW)
                || c.inWater) {
            return Lang.t("acqua", "water");
        }
        if (MovementContext.recent(c.lastLavaAt, WORLD_WINDOW)) {

            return "lava";
        }
        if (c.onClimbable || MovementContext.recent(c.lastClimbableAt, WORLD_WINDOW)) {
            return Lang.t("scala", "ladder");
        }
        if (c.inWeb || MovementContext.recent(c.lastWebAt, WORLD_WINDOW)) {
            return Lang.t("ragnatela", "cobweb");
        }
        if (c.inPowderSnow || MovementContext.recent(c.lastPowderSnowAt, WORLD_WINDOW)) {
            return Lang.t("neve polverosa", "powder snow");
        }

        if (MovementContext.recent(c.lastGeyserAt, GEYSER_WINDOW)) {
            return "geyser";
        }

        if (c.inBubbleColumn
                || MovementContext.recent(c.lastBubbleAt, WORLD_WINDOW)) {
            return Lang.t("colonna di bolle", "bubble column");
        }
        if (c.inBerryBush || MovementContext.recent(c.lastBerryBushAt, WORLD_WINDOW)) {
            return Lang.t("cespuglio", "berry bush");
        }

        if (MovementContext.recent(c.lastHoneyAt, WORLD_WINDOW)) {
            return Lang.t("miele", "honey");
        }

        // Bounce uses the longer window for physics protocol 776 and above.
        if (MovementContext.recent(c.lastBounceAt,
                data.getPhysicsProtocol() >= 776 ? BOUNCE_WINDOW_262 : WORLD_WINDOW)) {
            return Lang.t("rimbalzo", "bounce");
        }

        if (MovementContext.recent(c.lastSoulSandAt, WORLD_WINDOW)) {
            return Lang.t("blocco speciale", "special block");
        }

        if (MovementContext.recent(c.lastSoftSupportAt, WORLD_WINDOW)) {
            return Lang.t("impalcatura", "scaffolding");
        }

        if (MovementContext.recent(c.lastPistonAt, PISTON_WINDOW)) {
            return Lang.t("pistone", "piston");
        }

        if (MovementContext.recent(c.lastEntitySupportAt, ENTITY_SUPPORT_WINDOW)) {
            return Lang.t("sopra un'entita'", "on top of an entity");
        }

        // Inside the trident window the reason is always trident, but the later checks still run
        // and are kept in afterTridentReason; burst counters change only when the player is not
        // riptiding.
        if (data.inRiptideWindow()) {
            afterTridentReason = afterTrident(data, c, txWorking, hold, update, !c.riptiding);
            return Lang.t("tridente", "trident");
        }

        return afterTrident(data, c, txWorking, hold, update, true);
    }

    /**
     * Checks vehicle, gliding, allowed flight, teleport, damage while transactions are not
     * working, burst and levitation, in that order. With commit false, staleSpecialTicks is left
     * unchanged.
     */
    private String afterTrident(PlayerData data, MovementContext c, boolean txWorking,
                                long hold, MovementUpdate update, boolean commit) {
        if (data.isInVehicle()) {
            return Lang.t("veicolo", "vehicle");
        }
        if (data.isGliding() || data.isGlidingPacket()
                || MovementContext.recent(c.lastGlideAt, WORLD_WINDOW)) {
            return "elytra";
        }
        if (data.canFlyLegitimately() || data.couldFlyRecently(hold)) {
            return Lang.t("volo concesso", "flight allowed");
        }
        if (data.recentlyTeleported()) {
            return Lang.t("teletrasporto", "teleport");
        }

        if (!txWorking && data.recentlyDamaged()) {
            return Lang.t("spinta", "push");
        }
        String stale = staleBurstReason(data, c, update, commit);
        if (stale != null) {
            return stale;
        }
        if (MovementContext.recent(c.lastLevitationAt, hold)) {
            return Lang.t("levitazione", "levitation");
        }
        return null;
    }

    /**
     * True for reasons that start with either burst prefix, as the texts built in
     * serverStallReason and staleBurstReason do.
     */
    public static boolean isStale(String reason) {
        return reason != null
                && (reason.startsWith(STALE_PREFIX) || reason.startsWith(STALE_PREFIX_EN));
    }

    private String serverStallReason(PlayerData data, MovementContext c) {

        // A stall is a backlog of at least three unsampled moves with the last sample over 150 ms
        // old; a sampledAt of zero is excluded. A stall also starts the burst hold.
        if (data.getUnsampledMoves() >= STALE_MOVES
                && c.sampledAt != 0L && Clock.millis() - c.sampledAt > SERVER_STALL_MS) {
            staleSpecialTicks = STALE_SPECIAL_HOLD;
            return Lang.t("raffica: server in ritardo, mondo non campionato",
                    "burst: server lagging, world not sampled");
        }
        return null;
    }

    private String staleBurstReason(PlayerData data, MovementContext c,
                                    MovementUpdate update, boolean commit) {
        // With a backlog of unsampled moves, the position is checked against nearby special blocks
        // using sizes multiplied by the player's scale, floored at 0.0625; a result of 1 starts
        // the hold. Otherwise a running hold still yields a reason, and it counts down only when
        // committing.
        if (data.getUnsampledMoves() >= STALE_MOVES) {
            NearbySpecials near = c.nearby;
            double scale = c.attributesKnown ? Math.max(0.0625, c.attrScale) : 1.0;
            if (near != null
                    && near.touches(update.getX(), update.getY(), update.getZ(),
                    0.3 * scale, 1.8 * scale) == 1) {
                if (commit) {
                    staleSpecialTicks = STALE_SPECIAL_HOLD;
                }
                return Lang.t("raffica: acqua o blocco speciale non ancora campionato",
                        "burst: water or special block not sampled yet");
            }
        }
        if (staleSpecialTicks > 0) {
            if (commit) {
                staleSpecialTicks--;
            }
            return Lang.t("raffica: appena fuori da un blocco speciale",
                    "burst: just out of a special block");
        }
        return null;
    }
}
