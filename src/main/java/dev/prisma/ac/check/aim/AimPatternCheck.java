package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.math.EvictingList;
import dev.prisma.ac.math.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Aim / Pattern – detects suspiciously regular rotations: a low coefficient of
 * variation of the pitch deltas, or many repeated deltas.
 */
public final class AimPatternCheck extends Check {

    private static final int WINDOW = 20;

    /**
     * Both lists are filled and cleared together, so they always hold the same number of samples.
     */
    private final EvictingList<Double> pitchSamples = new EvictingList<>(WINDOW);
    private final EvictingList<Double> yawSamples = new EvictingList<>(WINDOW);

    public AimPatternCheck(PlayerData data) {
        super(data, "Aim", "pattern");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        if (isOutOfScope(3000.0)) {
            pitchSamples.clear();
            yawSamples.clear();
            return;
        }
        if (data.getCinematic().isCinematic()
                || data.viewTurnedByServer() || data.isInVehicle()) return;

        final double pitchDelta = Math.abs(update.getDeltaPitch());
        final double yawDelta = Math.abs(update.getDeltaYaw());
        // Near-zero or very large deltas are not part of the aiming pattern.
        if (pitchDelta < 0.05 || yawDelta < 0.05
                || pitchDelta > 30 || yawDelta > 30) return;

        pitchSamples.add(pitchDelta);
        yawSamples.add(yawDelta);

        if (!pitchSamples.isFull()) return;

        final List<Double> pitchDeltas = pitchSamples.asList();
        final List<Double> yawDeltas = yawSamples.asList();
        final double mean = MathUtil.average(pitchDeltas);
        final double stdDev = MathUtil.standardDeviation(pitchDeltas);
        // A zero mean gives a neutral coefficient instead of a division by zero.
        final double coefficient = mean > 0 ? stdDev / mean : 1.0;

        // Deltas below a few sensitivity counts are left out of the duplicate count
        // (zero when the sensitivity is not locked).
        final SensitivityResolver sens = data.getSensitivity();
        final double quantum = sens.isLocked() ? sens.getQuantum() : 0.0;
        // cvMinCounts falls back to minCounts. For example, quantum 0.15 and 8 counts give 1.2
        // degrees.
        final double cvMin = quantum * setting("cvMinCounts", setting("minCounts", 8.0));
        // Duplicates are counted per axis and summed.
        final int duplicates = MathUtil.duplicates(filterAbove(pitchDeltas, cvMin))
                + MathUtil.duplicates(filterAbove(yawDeltas, cvMin));

        // An unquantized sensitivity loosens both limits: the defaults become a coefficient below
        // 0.64 and at least 14 duplicates.
        final double mult = sens.isUnquantized() ? setting("unquantizedMultiplier", 1.6) : 1.0;
        final boolean lowCv = coefficient < setting("minCoefficient", 0.4) * mult
                && mean > Math.max(0.1, cvMin);
        final boolean manyDup = duplicates >= setting("maxDuplicates", 22) / mult;
        if (lowCv || manyDup) {
            increaseBuffer(1.0, setting("maxBuffer", 5.0),
                    "cv=" + MathUtil.round(coefficient, 4)
                            + " dup=" + duplicates + " avg=" + MathUtil.round(mean, 3));
        } else {
            decreaseBuffer(1.0);
        }
        // Clearing after each judgement makes the windows of 20 not overlap.
        pitchSamples.clear();
        yawSamples.clear();
    }

    /**
     * Values at or above {@code min}; the list itself when {@code min} is not positive.
     */
    private static List<Double> filterAbove(final List<Double> values, final double min) {
        // This returns the same list instance, not a copy.
        if (min <= 0) return values;
        final List<Double> out = new ArrayList<>(values.size());
        for (final double v : values) {
            if (v >= min) out.add(v);
        }
        return out;
    }
}
