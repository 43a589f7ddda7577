package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.math.MathUtil;

/**
 * Aim / Perfect – flags rotation deltas that are exact multiples of a fixed step.
 *
 * <p>Only runs when the sensitivity is unquantized.</p>
 */
public final class AimPerfectRotationCheck extends Check {

    /** Steps sought in each delta. */
    private static final double[] PATTERNS = { 0.1D, 0.25D };

    public AimPerfectRotationCheck(PlayerData data) {
        super(data, "Aim", "perfect");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        final SensitivityResolver sens = data.getSensitivity();
        // The check only runs when the sensitivity is unquantized.
        if (!sens.isUnquantized()) return;

        if (isOutOfScope(3000.0)) return;
        if (data.getCinematic().isCinematic()
                || data.viewTurnedByServer() || data.isInVehicle()) return;

        final double dyaw = Math.abs(update.getDeltaYaw());
        final double dpitch = Math.abs(update.getDeltaPitch());
        // One delta of 0.1 or more is enough to continue. A tiny other delta is rejected by
        // isMultiple, since it rounds to k = 0.
        if (dyaw < 0.1 && dpitch < 0.1) return;

        // The float error grows with the angle, so the tolerance follows the larger
        // absolute angle of the two ends of the move.
        final double yaw = Math.max(Math.abs(update.getFrom().getX()), Math.abs(update.getTo().getX()));
        final double pitch = Math.max(Math.abs(update.getFrom().getY()), Math.abs(update.getTo().getY()));

        boolean regular = false;
        double period = 0;
        // The first matching step wins. 0.1 is tried before 0.25, so a delta of 0.5 reports 0.1.
        for (final double p : PATTERNS) {
            if (isMultiple(dyaw, p, yaw) || isMultiple(dpitch, p, pitch)) {
                regular = true;
                period = p;
                break;
            }
        }

        if (regular) {
            increaseBuffer(1.0D, setting("maxBuffer", 12.0D),
                    "step=" + period + " dYaw=" + MathUtil.round(dyaw, 4)
                            + " dPitch=" + MathUtil.round(dpitch, 4));
        } else {
            decreaseBuffer(1.0D);
        }
    }

    /**
     * {@code true} if the delta is a positive multiple of the step, within the
     * tolerance for the given angle.
     */
    private boolean isMultiple(final double delta, final double step, final double abscissa) {
        if (delta <= 0) return false;
        final long k = Math.round(delta / step);
        // Zero or negative deltas, and deltas below half a step, are never counted as multiples.
        if (k <= 0) return false;
        return Math.abs(delta - k * step) <= MathUtil.tolerance(abscissa);
    }
}
