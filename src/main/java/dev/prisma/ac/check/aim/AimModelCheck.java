package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.ml.AimModel;
import dev.prisma.ac.ml.FeatureExtractor;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Aim / Model – judges blocks of rotation magnitudes in combat with the aim model.
 *
 * <p>Each block's log-likelihood ratio is clipped and summed into a decaying
 * score; the check fails when that score reaches the threshold derived from
 * the configured false-flag rate.</p>
 */
public final class AimModelCheck extends Check {

    /** Test hook: model used outside of a running plugin. */
    public static volatile AimModel testModel;
    /** Test hook: feeds every evaluated block, with the decision recorded. */
    public static volatile Consumer<double[]> testBlocks;

    /** 40-packet blocks at 20 packets per second: 1800 blocks per hour. */
    private static final double BLOCKS_PER_HOUR = 20.0 * 3600 / 40;

    /** Buffered rotation magnitudes of the current block. */
    private final List<Double> window = new ArrayList<>(40);

    /** Decaying sum of the clipped log-likelihood ratios. */
    private double sum;
    /**
     * The sentinel means no block has been judged yet, so the first block skips the decay.
     */
    private long lastBlockMs = Long.MIN_VALUE;

    public AimModelCheck(PlayerData data) {
        super(data, "Aim", "model");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        final Platform plat = Platform.get();
        // The platform's model takes priority. testModel is used only when no platform is running.
        final AimModel model = plat != null ? plat.aimModel() : testModel;
        if (model == null || !model.isLoaded()) return;

        // Only judged while in combat.
        if (!data.isInCombat((long) setting("combatWindow", 3000))) {
            // Leaving combat discards the partial block. The cinematic and vehicle skips below
            // keep it.
            window.clear();
            return;
        }
        if (data.getCinematic().isCinematic()
                || data.viewTurnedByServer() || data.isInVehicle()) return;

        final double yaw = update.getDeltaYaw();
        final double pitch = update.getDeltaPitch();
        // This is the combined turn: a yaw of 3 and a pitch of 4 give 5.
        final double move = Math.sqrt(yaw * yaw + pitch * pitch);
        if (move < 0.05 || move > 60) return;

        window.add(move);
        // Blocks of 40 do not overlap, because the window is cleared after extraction.
        if (window.size() < 40) return;
        final double[] feat = FeatureExtractor.extract(window);
        window.clear();
        judge(model, feat, plat);
    }

    /**
     * Adds the block's clipped log-likelihood ratio to a score that halves every
     * {@code halfLife} seconds. The threshold is
     * ln(BLOCKS_PER_HOUR · falseFlagHours), scaled by the check's sensitivity factor.
     */
    private void judge(AimModel model, double[] feat, Platform plat) {
        final double llr = model.logit(feat);
        final double max = setting("maxBlock", 3.0);
        final long now = Clock.millis();
        if (lastBlockMs != Long.MIN_VALUE) {
            // For example, with halfLife 30, a gap of 30 s halves the sum and a gap of 60 s
            // quarters it.
            sum *= Math.pow(0.5, (now - lastBlockMs) / (setting("halfLife", 30.0) * 1000.0));
        }
        lastBlockMs = now;
        // Each block moves the sum by at most ±maxBlock. The floor at 0 stops clean blocks from
        // banking credit against later ones.
        sum = Math.max(0, sum + Math.max(-max, Math.min(max, llr)));
        final double factor = plat == null ? 1.0 : plat.settings().getSensitivityFactor(getName());
        // With the defaults the threshold is ln(1800 · 100) ≈ 12.1. At maxBlock 3 a flag therefore
        // needs at least five strong blocks.
        final double threshold = Math.log(BLOCKS_PER_HOUR * setting("falseFlagHours", 100.0)) * factor;
        // The score is captured before a flag resets the sum, so the message and the test row
        // report the value that flagged.
        final double score = sum;
        final boolean flagged = sum >= threshold;
        final String msg = "S=" + MathUtil.round(score, 2) + "/" + MathUtil.round(threshold, 2)
                + " llr=" + MathUtil.round(llr, 2) + " " + model.explain(feat);
        data.debug("&7model " + msg);
        if (flagged) {
            sum = 0;
            fail(msg);
        }
        final Consumer<double[]> rec = testBlocks;
        if (rec != null) {
            final int n = feat.length;
            // Row layout: the features, then llr, score and 1 or 0 for flagged.
            final double[] row = Arrays.copyOf(feat, n + 3);
            row[n] = llr; row[n + 1] = score; row[n + 2] = flagged ? 1 : 0;
            rec.accept(row);
        }
    }
}
