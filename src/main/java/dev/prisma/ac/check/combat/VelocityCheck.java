/*
 * Grades how fully a player takes server-sent velocity, in five parts. A compares closing
 * knockback against the best measured offset, E does the same for explosion pushes, B judges
 * mid-air braking from the Prediction on each movement, C counts knockbacks during which the
 * client held server packets, and D looks for jumping on the exact knockback tick across twenty
 * ground knockbacks. A uses the inherited buffer while B to E keep their own and call fail once
 * past their maximum. A, B and E also feed a time-decayed advantage score that, when high enough
 * or after one large offset, asks KnockbackEnforcer for a setback; onEnforced records ones that
 * happened.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.util.Clock;

import java.util.List;

public final class VelocityCheck extends Check {

    /**
     * Knockback is skipped while lungedRecently reports a lunge within this window.
     */
    private static final long LUNGE_MS = 1_000L;

    /**
     * Part A is not here: it goes through the inherited increaseBuffer and decreaseBuffer.
     */
    private double bufferB, bufferC, bufferD, bufferE;

    /**
     * Stored as of advantageAt; readers apply the half-life decay through decayedAdvantage.
     */
    private double advantage;
    private long advantageAt;

    /**
     * Half of Long.MIN_VALUE keeps now - lastRequestAt from overflowing, so the first request
     * always clears the cooldown.
     */
    private long lastRequestAt = Long.MIN_VALUE / 2;

    /**
     * Volatile, so the write in onEnforced is visible to a thread reading it in enforce.
     */
    private volatile long lastEnforcedAt = Long.MIN_VALUE / 2;

    private volatile int enforcements;
    private int requests;

    /**
     * Outcomes of the last ground knockbacks; it is filled in order, judged once full, then
     * refilled from the start.
     */
    private final boolean[] jumpRing = new boolean[20];
    private int jumpCount;

    private int gradedA, failedA;
    private int judgedB, failedB;
    private int groundKnockbacks, exactJumps;
    private double maxOffsetA;
    /**
     * Negative infinity lets the first deficit be recorded even when it is negative.
     */
    private double maxDeficitB = Double.NEGATIVE_INFINITY;

    private int gradedE, failedE;
    private double maxOffsetE;

    /**
     * Smallest upward velocity for which a knockback with no measured offset is still graded.
     */
    private static final double STILL_MIN_LIFT = 0.1;

    /**
     * A ceiling contact newer than this leaves such a knockback ungraded.
     */
    private static final long STILL_CEILING_MS = 500L;

    public VelocityCheck(PlayerData data) {
        super(data, "Combat", "velocity");
    }

    public void gradeClosing(List<PendingVelocity> closing) {
        if (!isEnabled() || closing.isEmpty()) return;

        for (PendingVelocity p : closing) {
            if (p.isSuperseded()) continue;

            // ADD entries are explosion pushes and go only to part E.
            if (p.kind
                    == dev.prisma.ac.data.PendingVelocity.Kind.ADD) {
                gradeExplosion(p);
                continue;
            }

            if (Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z)
                    < setting("minVelocity", 0.1)) continue;
            if (data.recentlyTeleported()
                    || data.isInVehicle() || data.canFlyLegitimately()
                    || data.lungedRecently(LUNGE_MS)) continue;

            double offset = p.getBestOffset();
            // Double.MAX_VALUE means no offset was measured; if the conditions allow, it is graded
            // as fully missed, e.g. horizontal 0.4 and y 0.36 give 0.76.
            if (offset == Double.MAX_VALUE) {
                if (p.isFallback() || !stillJudgeable(p)) continue;

                offset = p.horizontal() + Math.max(0, p.y);
            }

            double threshold = p.isFallback()
                    ? setting("fallbackThreshold", 0.15) : setting("threshold", 0.015);
            String info = Lang.t("A: presa=", "A: taken=")
                    + MathUtil.round(Math.max(0, p.getBestTaken()) * 100, 1)
                    + Lang.t("% manca=", "% missing=")
                    + MathUtil.round(offset, 3)
                    + (p.isFallback() ? Lang.t(" (senza transazioni)", " (no transactions)") : "");
            gradedA++;
            if (!p.isFallback()) maxOffsetA = Math.max(maxOffsetA, offset);
            if (offset > threshold) {
                failedA++;

                // Offset 0.05 weighs 1.5; any offset of 0.2 or more is capped at 3.
                double weight = 1.0 + Math.min(2.0, offset * 10.0);
                increaseBuffer(weight, setting("maxBuffer", 3.0), info);
            } else {
                decreaseBuffer(setting("reward", 0.5));
            }

            // Fallback grades feed neither the worst offset nor the advantage, and enforce would
            // refuse them anyway.
            if (!p.isFallback()) noteAdvantage(offset, threshold, p, "A");

            // Runs for every graded knockback, whether it passed or failed.
            gradeJumpReset(p);
        }
    }

    /**
     * Absent movement is only blamed when the push lifts enough, no ceiling was hit lately,
     * transactions work, pings are not held and the level is loaded.
     */
    private boolean stillJudgeable(PendingVelocity p) {
        long now = Clock.millis();
        return p.y >= STILL_MIN_LIFT
                && now - data.getContext().ceilingAt >= STILL_CEILING_MS
                && data.getTransactions().isWorking()
                && !data.getPingSpoofCheck().pingsHeld(now)
                && data.isLevelLoaded();
    }

    private void gradeExplosion(PendingVelocity p) {

        if (p.isMixed() || p.isFallback()) return;

        // Only the upward part of y counts toward the push size.
        double size = Math.hypot(p.horizontal(), Math.max(0.0, p.y));
        if (size < setting("minExplosion", 0.1)) return;
        if (data.recentlyTeleported() || data.isInVehicle()
                || data.canFlyLegitimately() || data.lungedRecently(LUNGE_MS)) return;

        double offset = p.getBestOffset();
        // Unlike stillJudgeable this does not require working transactions or unheld pings.
        if (offset == Double.MAX_VALUE) {
            if (p.y < STILL_MIN_LIFT
                    || Clock.millis() - data.getContext().ceilingAt < STILL_CEILING_MS
                    || !data.isLevelLoaded()) return;
            offset = p.horizontal() + p.y;
        }
        double threshold = setting("thresholdE", 0.02);
        gradedE++;
        maxOffsetE = Math.max(maxOffsetE, offset);
        if (offset > threshold) {
            failedE++;
            bufferE += 1.0 + Math.min(2.0, offset * 10.0);
            String info = Lang.t("E: esplosione presa=", "E: explosion taken=")
                    + MathUtil.round(Math.max(0, p.getBestTaken()) * 100, 1)
                    + Lang.t("% manca=", "% missing=")
                    + MathUtil.round(offset, 3) + Lang.t(" (spinta ", " (push ")
                    + MathUtil.round(size, 2) + ")";
            data.debug("&7velocity buffer E: "
                    + MathUtil.round(bufferE, 2) + " " + info);
            // The buffer restarts at zero after each fail.
            if (bufferE > setting("maxBufferE", 3.0)) {
                bufferE = 0;
                fail(info);
            }
        } else {
            bufferE = Math.max(0, bufferE - setting("rewardE", 0.5));
        }
        noteAdvantage(offset, threshold, p, "E");
    }

    private void noteAdvantage(double offset, double threshold,
            PendingVelocity p, String part) {
        long now = Clock.millis();
        advantage = decayedAdvantage(now);
        advantageAt = now;
        if (offset > threshold) {
            // Added offsets are capped at maxCeiling so a long streak cannot pile up without
            // bound.
            advantage = Math.min(advantage + offset, setting("maxCeiling", 4.0));
            boolean immediate = offset >= setting("immediateSetback", 0.1);
            double max = setting("maxAdvantage", 1.0);
            // A single offset of at least immediateSetback triggers alone; the advantage is
            // reduced only when the request was accepted and the total had reached max. Example:
            // 0.95 plus 0.08 is 1.03, and on success 0.03 remains.
            if (immediate || advantage >= max) {
                if (enforce(p, part + Lang.t(" manca ", " missing ")
                        + MathUtil.round(offset, 3)
                        + (immediate ? "" : Lang.t(", vantaggio ", ", advantage ")
                        + MathUtil.round(advantage, 2)))
                        && advantage >= max) {
                    advantage = Math.max(0, advantage - max);
                }
            }
        } else if (advantage > 0.05) {
            // A passing grade shrinks the score only while above 0.05, with the factor clamped to
            // 0..1.
            advantage *= Math.max(0, Math.min(1.0,
                    setting("advantageDecay", 0.99)));
        }
    }

    private double decayedAdvantage(long now) {
        if (advantage <= 0 || now <= advantageAt) return advantage;
        // Half-life is at least one second; with the default, 2.0 left alone for 60 s decays to
        // 1.0.
        double halfLife = Math.max(1_000.0,
                setting("advantageHalfLifeMs", 60_000.0));
        return advantage * Math.pow(0.5, (now - advantageAt) / halfLife);
    }

    private boolean enforce(PendingVelocity p, String why) {
        // Setback disabled (below 0.5), fallback, startless or concurrent velocities never request
        // enforcement.
        if (setting("setback", 1.0) < 0.5 || p == null
                || p.isFallback() || p.getStart() == null
                || p.isConcurrent()) return false;
        long now = Clock.millis();
        if (now - lastRequestAt < (long) setting("setbackCooldownMs", 400.0)) return false;

        // Each pending velocity can be enforced once; the cooldown stamp is set only after that
        // claim succeeds.
        if (!p.claimEnforcement()) return false;
        lastRequestAt = now;
        // A request within repeatWindowMs of the last enforced setback asks for the full form.
        boolean full = now - lastEnforcedAt < (long) setting("repeatWindowMs", 30_000.0);
        requests++;
        return KnockbackEnforcer.request(data, p, full, why);
    }

    /**
     * Enforcement counts here only after it happened, while requests counts every accepted ask.
     */
    public void onEnforced() {
        lastEnforcedAt = Clock.millis();
        enforcements++;
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;
        Prediction prediction = data.getPrediction();
        if (prediction == null || !prediction.isBrakeJudged()) return;
        if (data.getPingSpoofCheck().pingsHeld(Clock.millis())) return;
        if (data.recentlyTeleported() || data.isInVehicle()
                || data.canFlyLegitimately() || data.lungedRecently(LUNGE_MS)) return;

        judgedB++;
        double deficit = prediction.getBrakeDeficit();
        maxDeficitB = Math.max(maxDeficitB, deficit);
        if (deficit > setting("thresholdB", 0.01)) {
            failedB++;
            double weight = 1.0 + Math.min(2.0, deficit * 10.0);
            bufferB += weight;
            String info = Lang.t("B: frenata in aria dopo il knockback, mancano ",
                    "B: mid-air braking after the knockback, missing ")
                    + MathUtil.round(deficit, 3)
                    + Lang.t(" su uno slancio di ", " out of a momentum of ")
                    + MathUtil.round(prediction.getBrakeMomentum(), 3);
            data.debug("&7velocity buffer B: "
                    + MathUtil.round(bufferB, 2) + " " + info);
            if (bufferB > setting("maxBufferB", 3.0)) {
                bufferB = 0;
                fail(info);
            }

            // The brake's originating push is passed as the pending velocity to enforce against.
            noteAdvantage(deficit, setting("thresholdB", 0.01),
                    prediction.getBrakePush(), "B");
        } else {
            bufferB = Math.max(0, bufferB - setting("rewardB", 0.1));
        }
    }

    public boolean isLagJudged() {
        return isEnabled();
    }

    public void onLagSample(int held, int total, String reason) {
        if (!isEnabled()) return;
        // With the defaults one held sample gives 1.0 and a second consecutive one gives 2.0,
        // above 1.5, so it fails.
        if (held >= (int) setting("minHeldC", 7.0)) {
            bufferC += 1.0;
            if (bufferC > setting("maxBufferC", 1.5)) {
                bufferC = 0;
                fail(Lang.t("C: dopo ",
                        "C: after ") + held + Lang.t(" knockback su ",
                                " knockbacks out of ") + total
                        + Lang.t(" il client ha trattenuto i pacchetti del server (",
                                " the client held back the server's packets (")
                        + reason + ")");
            }
        } else {
            bufferC = Math.max(0, bufferC - setting("rewardC", 0.5));
        }
    }

    private void gradeJumpReset(PendingVelocity p) {
        // Only exactly known, non-fallback outcomes on ground with enough lift, push and prior
        // ground ticks are sampled.
        if (!p.isBestKnown() || p.isFallback() || !p.isBestGround()) return;

        if (p.y < 0.2) return;

        if (p.horizontal() < setting("minJumpResetKnockback", 0.2)) return;
        if (p.getBestGroundRun() < (int) setting("minGroundTicks", 3.0)) return;

        groundKnockbacks++;
        if (p.isBestJumped()) exactJumps++;

        // jumpCount is the write index; after twenty samples the window is judged once and
        // cleared, not slid.
        jumpRing[jumpCount++] = p.isBestJumped();
        if (jumpCount < jumpRing.length) return;
        int jumped = 0;
        for (boolean b : jumpRing) if (b) jumped++;
        jumpCount = 0;
        // Default requires 19 of 20 exact jumps, and with maxBufferD 0.5 a single such window
        // fails.
        if (jumped >= (int) setting("minExactJumps", 19.0)) {
            bufferD += 1.0;
            if (bufferD > setting("maxBufferD", 0.5)) {
                bufferD = 0;
                fail(Lang.t("D: salto nel tick esatto del knockback ",
                        "D: jump on the exact knockback tick ")
                        + jumped + Lang.t(" volte su ",
                                " times out of ") + jumpRing.length
                        + Lang.t(" (jump reset automatico)",
                                " (automatic jump reset)"));
            }
        } else {
            bufferD = Math.max(0, bufferD - setting("rewardD", 0.5));
        }
    }

    /**
     * Order: gradedA, failedA, judgedB, failedB, ground knockbacks, exact jumps, gradedE, failedE,
     * enforcements, requests.
     */
    public int[] getStats() {
        return new int[]{gradedA, failedA, judgedB, failedB,
                groundKnockbacks, exactJumps, gradedE, failedE, enforcements, requests};
    }

    public double[] getWorst() {
        // Worst A offset, B deficit and E offset, in that order.
        return new double[]{maxOffsetA, maxDeficitB, maxOffsetE};
    }

    public double getAdvantage() {
        return decayedAdvantage(Clock.millis());
    }
}
