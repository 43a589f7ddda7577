package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * Aim / Noise – two tests on the yaw steps taken in combat.
 *
 * <ul>
 *   <li><b>A</b> compares the distribution of the differences between consecutive
 *       steps, scaled by their median, with a half-normal and an exponential one
 *       (Kolmogorov–Smirnov distance). A much closer fit to the half-normal than to
 *       the exponential counts as noise without tails.</li>
 *   <li><b>B</b> measures the normalized entropy of the steps in a block while
 *       turning; too few different steps counts against the player.</li>
 * </ul>
 */
public final class AimNoiseCheck extends Check {

    /** Test hook for the shape test: KS half-normal, KS exponential. */
    public static volatile Consumer<double[]> testShapes;
    /** Test hook for the normalized entropy (one per block). */
    public static volatile DoubleConsumer testEntropy;

    private static final double LN2 = Math.log(2.0);
    /** Ratio of sigma to the median of a half-normal distribution. */
    private static final double SIGMA = 1.482602218505602;
    /** Absolute differences between consecutive steps. */
    private final double[] jerks = new double[512];
    private int jerkCount;
    /** Previous step, or NaN when the sequence was broken. */
    private double lastStep = Double.NaN;

    /** Steps of the current entropy block (counts or hundredths of a degree). */
    private final double[] steps = new double[256];
    private int stepCount;
    /** Sum of |yaw delta| over the current entropy block. */
    private double turnSum;

    public AimNoiseCheck(PlayerData data) { super(data, "Aim", "noise"); }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        if (!data.isInCombat((long) setting("combatWindow", 3000))
                || data.getUuid().getMostSignificantBits() == 0L) { reset(); return; }
        if (data.getCinematic().isCinematic()
                || data.viewTurnedByServer() || data.isInVehicle()) { lastStep = Double.NaN; return; }

        final double yaw = update.getDeltaYaw();
        final double dy = Math.abs(yaw);
        if (dy < 0.01 || dy > 30) { lastStep = Double.NaN; return; }

        // With a locked, quantized sensitivity the step is in counts; otherwise in
        // hundredths of a degree.
        final SensitivityResolver sens = data.getSensitivity();
        final boolean byCounts = sens.isLocked() && !sens.isUnquantized() && sens.getQuantum() > 0;
        // The step keeps its sign. For example, with quantum 0.15 a yaw of 0.9 is 6 counts;
        // without a usable quantum, 0.123 becomes 0.12.
        final double step = byCounts
                ? Math.round(yaw / sens.getQuantum())
                : Math.round(yaw * 100) / 100.0;

        // A: differences between consecutive steps.
        if (!Double.isNaN(lastStep)) {
            jerks[jerkCount++] = Math.abs(step - lastStep);
            // The needed count is clamped to 40–512, so the index into jerks never passes its
            // length.
            final int needed = (int) Math.max(40,
                    Math.min(jerks.length, setting("noiseSamples", 160)));
            if (jerkCount >= needed) {
                judgeShape(jerkCount);
                jerkCount = 0;
            }
        }
        // lastStep survives a judgement, so the first difference of the next block spans the block
        // boundary.
        lastStep = step;

        // B: the steps themselves, with the mean turn of the block.
        steps[stepCount++] = step;
        // turnSum is in degrees even when the steps are in counts.
        turnSum += dy;
        // The needed count is clamped to 10–256, which keeps the index inside steps and log2(n)
        // above zero.
        final int needed = (int) Math.max(10, Math.min(steps.length, setting("distinctSamples", 20)));
        if (stepCount >= needed) {
            judgeEntropy(stepCount, turnSum / stepCount);
            stepCount = 0;
            turnSum = 0;
        }
    }

    private void reset() {
        jerkCount = 0;
        stepCount = 0;
        turnSum = 0;
        lastStep = Double.NaN;
    }

    /**
     * KS distances of the median-scaled differences to a half-normal and to an
     * exponential distribution with the same median.
     */
    private void judgeShape(int n) {
        final double[] d = Arrays.copyOf(jerks, n);
        Arrays.sort(d);
        final double med = n % 2 == 1 ? d[n / 2] : (d[n / 2 - 1] + d[n / 2]) / 2.0;
        // A zero median, when the middle differences are zero, skips the block with no rise and no
        // decay.
        if (med <= 0) return;

        double ksN = 0, ksE = 0;
        for (int i = 0; i < n; i++) {
            // Dividing by the median puts the sample's median at 1. That is where both reference
            // CDFs reach 0.5.
            final double u = d[i] / med;
            final double lo = (double) i / n, hi = (double) (i + 1) / n;
            // Reference CDFs, both with median 1.
            final double fN = erf(u / (SIGMA * Math.sqrt(2))), fE = 1 - Math.exp(-u * LN2);
            // The empirical CDF steps from i/n to (i+1)/n at each value, so both edges are
            // compared.
            ksN = Math.max(ksN, Math.max(Math.abs(hi - fN), Math.abs(fN - lo)));
            ksE = Math.max(ksE, Math.max(Math.abs(hi - fE), Math.abs(fE - lo)));
        }
        final Consumer<double[]> rec = testShapes;
        if (rec != null) rec.accept(new double[] { ksN, ksE });

        final double ratio = setting("gaussRatio", 0.50);
        data.debug("&7noise A: KS half-normal " + MathUtil.round(ksN, 3)
                + ", exponential " + MathUtil.round(ksE, 3));

        final double minD = setting("minExpoDistance", 0.15);
        // For example, ksN 0.05 and ksE 0.2 rise with the defaults, because 0.05 < 0.1 and 0.2 ≥
        // 0.15.
        if (ksN < ksE * ratio && ksE >= minD) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0),
                    Lang.t("A: rumore senza code (KS gauss ",
                            "A: noise without tails (KS gauss ")
                            + MathUtil.round(ksN, 3) + Lang.t(", esponenziale ",
                            ", exponential ") + MathUtil.round(ksE, 3) + ")");
        } else {
            decreaseBuffer(setting("decay", 0.5));
        }
    }

    /** Abramowitz–Stegun approximation of erf. */
    private static double erf(double x) {
        // The polynomial is evaluated on |x|. The sign is restored on return because erf is odd.
        final double t = 1 / (1 + 0.3275911 * Math.abs(x));
        final double y = 1 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t
                - 0.284496736) * t + 0.254829592) * t * Math.exp(-x * x);
        return x >= 0 ? y : -y;
    }

    /**
     * Shannon entropy of the block's steps, normalized to [0, 1] by log2(n).
     */
    private void judgeEntropy(int n, double meanTurn) {
        // Only judged while turning fast enough.
        if (meanTurn < setting("minTurn", 2.5)) return;

        final double[] s = Arrays.copyOf(steps, n);
        Arrays.sort(s);
        double h = 0;
        // Runs of equal values in the sorted copy give the symbol frequencies.
        for (int i = 1, run = 1; i <= n; i++) {
            // The loop runs to i == n so that the last run is closed and counted.
            if (i < n && s[i] == s[i - 1]) { run++; continue; }
            final double p = (double) run / n;
            h -= p * Math.log(p) / LN2;
            run = 1;
        }
        // For example, 20 distinct steps give 1 and 20 equal steps give 0.
        h /= Math.log(n) / LN2;
        final DoubleConsumer ent = testEntropy;
        if (ent != null) ent.accept(h);
        data.debug("&7noise B: entropy " + MathUtil.round(h, 3)
                + " turning " + MathUtil.round(meanTurn, 1));
        if (h < setting("maxEntropy", 0.0)) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0),
                    Lang.t("B: pochi passi diversi girando veloce (entropia ",
                            "B: few different steps while turning fast (entropy ")
                            + Math.round(h * 100) + "%)");
        } else {
            decreaseBuffer(setting("decay", 0.5));
        }
    }
}
