package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.mitigation.Mitigation;
import dev.prisma.ac.prediction.Prediction;

import java.util.List;
import java.util.Locale;

/**
 * Compares each predictable tick against the {@link Prediction} and flags
 * movement the prediction cannot explain.
 *
 * <h3>Accumulate model</h3>
 * <ul>
 *   <li>Each over-threshold tick adds the excess over {@code threshold} to an
 *       {@code advantage} bank (capped by {@code maxCeiling}). Each clean tick
 *       multiplies the bank by {@code decay} (default 0.98) and subtracts a
 *       small {@code advantageDecay}.</li>
 *   <li>Buffer only builds when {@code advantage >= maxAdvantage} OR when the
 *       offset on a single tick reaches {@code immediateSetback}.</li>
 * </ul>
 *
 * <p>Ticks without a predictable prediction only decay the bank and the
 * buffer.</p>
 */
public final class SimulationCheck extends Check {

    /** Accumulated excess above the threshold, across ticks. */
    private double advantage;

    public SimulationCheck(PlayerData data) {
        super(data, "Movement", "simulation");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        Prediction pred = data.getPrediction();
        if (pred == null || !pred.isPredictable()) {
            // Decay instead of clearing: a single noisy tick shouldn't wipe a
            // long-building bank, but several clean ones in a row will.
            advantage *= decay();
            decreaseBuffer(setting("reward", 0.01));
            return;
        }
        // Combine the horizontal offset with the rising and falling offsets;
        // while recently damaged only the horizontal offset counts.
        double horizontal = Math.max(0.0, pred.getOffset());
        boolean hurt = data.recentlyDamaged();
        double vertical = hurt ? 0.0 : Math.max(0.0, pred.getVerticalOffset());
        double upward = hurt ? 0.0
                : Math.max(0.0, Math.max(pred.getDownwardOffset(), pred.getJumpDeficit()));
        // Euclidean sum of the three parts: horizontal 0.03, vertical 0.04 and upward 0 give 0.05.
        double offset = Math.sqrt(horizontal * horizontal + vertical * vertical + upward * upward);
        if (pred.isConfirmedByExactEngine()) {
            // Exact physics replayed the whole tick: nothing left unexplained.
            offset = 0.0;
        }
        // Pending velocities are only credited when two or more are active.
        double trustedPush = 0.0;
        List<PendingVelocity> pushes = data.getPendingVelocities().active();
        // A single pending velocity earns no credit. The credit only lowers the value passed to
        // mitigation, never the offset tested against the threshold.
        if (pushes.size() >= 2) {
            for (PendingVelocity push : pushes) {
                trustedPush += Math.sqrt(
                        push.x * push.x + push.y * push.y + push.z * push.z);
            }
        }
        // The value passed can be negative when the credited pushes exceed the offset.
        Mitigation.impossibleMove(data, this::setting,
                offset - trustedPush, "simulation", true);
        double threshold = setting("threshold", 0.03);

        if (offset <= threshold) {
            // Floored at zero. A bank of 0.5 becomes 0.5 * 0.98 - 0.002 = 0.488.
            advantage = Math.max(0.0, advantage * decay() - setting("advantageDecay", 0.002));
            decreaseBuffer(setting("reward", 0.01));
            return;
        }

        double overflow = offset - threshold;
        // Offset 0.13 over threshold 0.03 adds 0.1, capped at maxCeiling.
        advantage = Math.min(advantage + overflow, setting("maxCeiling", 4.0));

        // Name the axis with the largest offset.
        String axis = horizontal >= Math.max(vertical, upward) ? Lang.t("orizzontale", "horizontal")
                : vertical >= upward ? Lang.t("salita", "rising") : Lang.t("discesa", "falling");
        String detail = "offset=" + String.format(Locale.ROOT, "%.4f", offset) + " (" + axis + Lang.t(") vantaggio=", ") advantage=")
                + String.format(Locale.ROOT, "%.3f", advantage);

        boolean immediate = offset >= setting("immediateSetback", 0.5);
        if (advantage >= setting("maxAdvantage", 0.6) || immediate) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0), detail);
            // Emptied after flagging, so the next flag needs a fresh build-up or another immediate
            // offset.
            advantage = 0.0;
        } else {
            data.debug("&7simulation " + detail);
        }
    }

    /**
     * Clamped to [0, 1] so a bad setting can neither grow the bank nor flip its sign.
     */
    private double decay() {
        return Math.max(0.0, Math.min(1.0, setting("decay", 0.98)));
    }
}
