/*
 * Checks each movement update that the prediction marks as a judged sprint hit, unless the player
 * recently teleported, is in a vehicle or can fly legitimately. The prediction's keep-sprint
 * excess is compared with a threshold: above it, the buffer rises by a weight that grows with the
 * excess; otherwise it drops by a reward.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

/**
 * KeepSprint: flags sprint hits where the horizontal movement exceeds
 * what the prediction allows after the attack slowdown.
 */
public final class KeepSprintCheck extends Check {

    private int judged;
    private int failed;
    /**
     * Starts at negative infinity, so getWorst returns that until a first hit is judged.
     */
    private double worst = Double.NEGATIVE_INFINITY;

    /** The worst observed excess over the allowed movement. */
    public double getWorst() {
        return worst;
    }

    public KeepSprintCheck(PlayerData data) {
        super(data, "Combat", "keepsprint");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        Prediction prediction = data.getPrediction();
        if (prediction == null || !prediction.isKeepSprintJudged()) {
            return;
        }
        if (data.recentlyTeleported() || data.isInVehicle() || data.canFlyLegitimately()) {
            return;
        }
        // Counted only after every exemption passes, so judged covers evaluated hits alone.
        judged++;
        double excess = prediction.getKeepSprintExcess();
        worst = Math.max(worst, excess);
        if (excess > setting("threshold", 0.010)) {
            // For example, an excess of 0.05 adds 1.5, and any excess from 0.1 up adds 2.0,
            // bounded by maxBuffer.
            failed++;
            // Larger excess weighs more, up to +2.0.
            increaseBuffer(1.0 + Math.min(1.0, excess * 10.0),
                    setting("maxBuffer", 3.0),
                    Lang.t("colpo sprintato senza rallentare: ",
                           "sprint hit without slowing down: ")
                           + MathUtil.round(update.getDeltaXZ(), 3)
                           + Lang.t(" invece di al massimo ",
                                    " instead of at most ")
                           + MathUtil.round(prediction.getKeepSprintAllowed(), 3));
        } else {
            // Any hit at or below the threshold, including a negative excess, lowers the buffer.
            decreaseBuffer(setting("reward", 0.5));
        }
    }

    /** Judged hits and failed hits. */
    public int[] getStats() {
        return new int[] { judged, failed };
    }
}
