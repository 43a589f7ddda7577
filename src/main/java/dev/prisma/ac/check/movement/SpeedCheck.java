package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.prediction.PredictionEngine;

/**
 * Flags horizontal speed above an allowance built from the base speed and movement modifiers. The
 * allowance is floored by the carried speed plus 0.03.
 */
public final class SpeedCheck extends AdvantageCheck {

    /** Per-tick decay of the carried horizontal speed. */
    private static final double CARRY_DECAY = 0.91;

    @Override
    protected double maxAdvantage() {
        return setting("maxAdvantage", 0.8);
    }

    /** Last explained horizontal speed, decayed on unexplained ticks; floors the allowance. */
    private double carry;

    /** Ceiling on horizontal speed while in the riptide window,
     * {@link Double#NaN} outside it. */
    private double spinMax = Double.NaN;

    /** Last tick's horizontal speed, for the per-tick spin growth bound. */
    private double lastSpeed;

    /** Fallback push a riptide release may add when the exact engine
     * reports none. */
    private static final double RIPTIDE_PUSH = 3.0;
    /** Input added per tick on top of the decayed ceiling. */
    private static final double SPIN_INPUT = 0.05;
    /** Per-tick retention of the ceiling under Dolphin's Grace. */
    private static final double DOLPHIN_KEEP = 0.96;
    /** Input added per tick under Dolphin's Grace. */
    private static final double DOLPHIN_INPUT = 0.2;

    public SpeedCheck(PlayerData data) {
        super(data, "Movement", "speed");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        MovementContext ctx = data.getContext();
        double speed = update.getDeltaXZ();
        // Read before overwriting. lastSpeed updates on every enabled tick, including ticks that
        // return early below.
        double prevSpeed = lastSpeed;
        lastSpeed = speed;

        // The ceiling is cleared whenever the riptide window ends.
        if (!data.inRiptideWindow()) {
            spinMax = Double.NaN;
        } else if (data.getExactEngine().releaseMayLaunch() || Double.isNaN(spinMax)) {
            // A possible release: bound by last speed plus the launch push.
            double exactLaunch = data.getExactEngine().releasePush();
            // Capped at the current speed. With prevSpeed 0.5 and no exact push the bound is
            // min(speed, 0.5 + 3.0 + 0.05 = 3.55).
            spinMax = Math.min(speed, prevSpeed + (exactLaunch > 0 ? exactLaunch : RIPTIDE_PUSH) + SPIN_INPUT);
        } else {
            // Decay the ceiling and add one input per tick; Dolphin's Grace
            // uses its own retention and input.
            spinMax = Math.min(speed, spinMax
                    * (ctx.dolphinsGrace ? DOLPHIN_KEEP : CARRY_DECAY)
                    + (ctx.dolphinsGrace ? DOLPHIN_INPUT : SPIN_INPUT));
        }

        Prediction pred = data.getPrediction();
        if (pred != null && (pred.isPredictable() || pred.isExplainedByExactEngine())) {
            // Explained ticks reset the carry to the real speed and are never judged.
            carry = update.getDeltaXZ();
            idle();
            return;
        }
        // Decays before any later return, so stale and exempt ticks also shrink the carry.
        carry *= CARRY_DECAY;
        // Stale predictions are not judged.
        if (pred != null && PredictionEngine.isStale(pred.getReason())) {
            idle();
            return;
        }
        // A confirmed riptide launch carries the spin ceiling.
        if (data.inRiptideWindow() && data.riptideLaunchConfirmed() && !data.exactJudgedOff()) {
            // The carry set here lasts into later ticks. This tick is still exempt below, because
            // the riptide window is among the exemptions.
            carry = spinMax;
        }

        if (data.canFlyLegitimately() || data.isGliding() || data.isInVehicle() || data.inRiptideWindow()
                || data.recentlyTeleported() || data.recentlyDamaged() || data.recentlyPushed()
                || ctx.inWeb || ctx.inBubbleColumn) {
            idle();
            return;
        }

        // Sprinting with Speed II gives 0.28 * 1.4 = 0.392, and 0.392 * 1.35 ≈ 0.529 airborne.
        double allowed = ctx.sprinting ? setting("sprintSpeed", 0.28) : setting("walkSpeed", 0.22);
        // Scale by the movement modifiers.
        if (ctx.sneaking) {
            allowed *= 0.3;
        }
        if (ctx.usingItem) {
            allowed *= 0.2;
        }
        if (ctx.speedAmplifier > 0) {
            allowed *= 1.0 + 0.2 * ctx.speedAmplifier;
        }
        if (ctx.slownessAmplifier > 0) {
            // Floored at zero, so amplifier 7 or more makes the allowance 0 until carry raises it.
            allowed *= Math.max(0.0, 1.0 - 0.15 * ctx.slownessAmplifier);
        }
        if (ctx.inWater) {
            // In water the base speed is replaced, then scaled by Depth
            // Strider and Dolphin's Grace.
            allowed = ctx.sprinting ? setting("swimSprintSpeed", 0.36) : setting("waterSpeed", 0.16);
            allowed *= 1.0 + 0.35 * ctx.depthStrider;
            if (ctx.dolphinsGrace) {
                allowed *= setting("dolphinMultiplier", 1.8);
            }
        }
        if (ctx.onIce) {
            allowed *= setting("iceMultiplier", 1.1);
        }
        if (!update.isOnGround()) {
            allowed *= setting("airMultiplier", 1.35);
        }
        if (carry + 0.03 > allowed) {
            allowed = carry + 0.03;
        }
        // Negative when the speed is under the allowance.
        feedAdvantage(
                update.getDeltaXZ() - allowed,
                "v=" + MathUtil.round(update.getDeltaXZ(), 3)
                        + " max=" + MathUtil.round(allowed, 3));
    }

}
