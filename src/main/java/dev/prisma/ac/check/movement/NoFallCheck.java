package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.mitigation.Mitigation;
import dev.prisma.ac.physics.ExactEngine;

/**
 * NoFall: the client claims to be on the ground while it is falling, or hides
 * a fall behind "on the ground" packets sent in the air.
 */
public final class NoFallCheck extends Check {

    /** Fall distance taken without damage, before the jump boost. */
    private static final double SAFE_FALL = 3.0;
    /** Offset below which the verdict of the engine counts as exact. */
    private static final double REDONE = 0.001;
    /** Drop after a ground claim that shows the fall went on. */
    private static final double LAST_FALL = 0.0001;
    /** How long after touching honey the fall is cleared, in ms. */
    private static final long LAST_FALL_TIME = 500L;

    private int streak;
    private boolean flaggedFall;

    /** Distance fallen since the last ground claim. */
    private double descent;
    /** Fall carried over ground claims made in the air. */
    private double lost;
    /** Ground claims in the air that the engine contradicted. */
    private int fakes;

    /** A ground claim waits for the next tick to tell if the fall went on. */
    private boolean suspended;
    private double suspendedDistance;
    private double suspendedDuring;
    private boolean suspendedLied;
    private boolean suspendedAir;

    public NoFallCheck(PlayerData data) {
        super(data, "Movement", "nofall");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        // Exempt states clear the whole fall, including a pending claim and the flag for damage.
        if (data.canFlyLegitimately() || data.isGliding() || data.isInVehicle()
                || data.getContext().inWater || data.getContext().onClimbable || data.hasVerticalEffect()
                || data.recentlyTeleported()) {
            streak = 0;
            resetFall();
            return;
        }

        double dy = update.getDeltaY();
        double minFall = setting("minFall", 0.08);
        MovementContext context = data.getContext();
        boolean claimed = data.isClaimedGround();
        boolean damaged = data.recentlyDamaged();
        // The fall is counted before the damage exemption, so it keeps adding up on damaged ticks.
        countFall(dy, minFall, context, claimed, damaged);
        if (damaged) {
            streak = 0;
            return;
        }

        // On the ground by its own word, with no block beneath and falling.
        boolean contradiction = claimed && !context.supportedByBlock && dy < -minFall;
        if (!contradiction) {
            streak = 0;
            decreaseBuffer(0.5);
            return;
        }
        streak++;
        if (streak < (int) setting("minStreak", 3.0)) {
            return;
        }
        streak = 0;
        // The flag for fall damage is set only when this call actually raised the violations.
        double before = getViolations();
        increaseBuffer(2.0, setting("maxBuffer", 4.0),
                Lang.t("dice di essere a terra mentre scende dY=", "claims to be on the ground while falling dY=")
                        + MathUtil.round(update.getDeltaY(), 4));
        if (getViolations() > before) {
            flaggedFall = true;
        }
    }

    /**
     * Adds up the fall. A ground claim is left suspended for one tick: if the
     * player keeps falling after a contradicted claim or a claim in the air,
     * the fall is carried on; otherwise the fall ends there.
     */
    private void countFall(double dy, double minFall, MovementContext context,
            boolean claimedGround, boolean hurt) {
        // A negative amplifier adds nothing: amplifier 1 gives a safe fall of 4.
        double safe = SAFE_FALL + Math.max(0, context.jumpBoostAmplifier);

        if (suspended) {
            suspended = false;
            // A drop of more than 0.0001 after a contradicted claim, or a claim made in the air,
            // carries the fall. For example, descent 10, safe 3 and 0.5 during the claim tick add
            // 3.5 to lost.
            if (dy < -LAST_FALL && (suspendedLied || suspendedAir)) {
                lost += Math.min(suspendedDistance, safe) + suspendedDuring;
                if (suspendedLied) {
                    fakes++;
                }
            } else {
                endFall(lost + Math.min(suspendedDistance, safe), safe);
            }
        }

        if (claimedGround) {
            // With no result from the engine, a claim is never counted as a lie.
            ExactEngine.Result verdict = data.getExactEngine().getLast();
            suspended = true;
            suspendedDistance = descent;
            suspendedDuring = Math.max(0.0, -dy);
            // The engine followed the tick exactly and still disagrees on the ground.
            suspendedLied = !hurt && dy < -minFall && verdict != null && verdict.offset < REDONE
                    && verdict.groundMismatch;
            suspendedAir = !context.supportedByBlock;
            descent = 0.0;
            return;
        }
        // Rising never subtracts from the distance fallen.
        if (dy < 0.0) {
            descent -= dy;
        }
        // Webs, powder snow, berry bushes and honey within 500 ms clear the current descent but
        // not the carried fall.
        if (context.inWeb || context.inPowderSnow || context.inBerryBush
                || MovementContext.recent(context.lastHoneyAt, LAST_FALL_TIME)) {
            descent = 0.0;
        }
    }

    /** The fall has ended: flags a fall hidden by fake ground claims and, once
     * flagged, applies the fall damage. */
    private void endFall(double distance, double safe) {
        // A hidden fall flags only when the streak path has not already flagged it, at least one
        // claim was faked, and the total exceeds the safe distance.
        if (!flaggedFall && fakes > 0 && distance > safe) {
            double before = getViolations();
            fail(Lang.t("caduta nascosta da ", "fall hidden by ") + fakes
                    + (fakes == 1 ? Lang.t(" pacchetto \"a terra\" in aria: ", " \"on the ground\" packet in the air: ")
                                  : Lang.t(" pacchetti \"a terra\" in aria: ", " \"on the ground\" packets in the air: "))
                    + MathUtil.round(distance, 2) + Lang.t(" blocchi", " blocks"));
            if (getViolations() > before) {
                flaggedFall = true;
            }
        }
        if (flaggedFall && Mitigation.allowed(this::setting)) {
            Mitigation.fallDamage(data, distance);
        }
        // Carried fall, fakes and flag last for one fall only.
        lost = 0.0;
        fakes = 0;
        flaggedFall = false;
    }

    private void resetFall() {
        descent = 0.0;
        lost = 0.0;
        fakes = 0;
        suspended = false;
        flaggedFall = false;
    }
}
