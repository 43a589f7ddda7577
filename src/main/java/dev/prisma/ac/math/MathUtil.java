package dev.prisma.ac.math;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Numeric helpers for rotation and statistics. All methods are pure functions.
 */
public final class MathUtil {

    private MathUtil() {}

    /** Number of precomputed sensitivity steps (0..200). */
    public static final int SENSITIVITY_STEPS = 201;

    /**
     * Smallest angle quantum produced by each mouse-sensitivity step.
     * Index 0 corresponds to sensitivity 0, index 200 to sensitivity 200.
     */
    public static final double[] QUANTUMS = new double[SENSITIVITY_STEPS];

    static {
        // Precomputed once for every step 0..200. Example: step 100 gives s = 0.5, f = 0.5 and
        // 0.125 * 8 * 0.15 = 0.15. Step 0 gives 0.0096 and step 200 gives 0.6144.
        for (int i = 0; i < SENSITIVITY_STEPS; i++) {
            double s = i / 200.0;
            double f = s * 0.6 + 0.2;
            QUANTUMS[i] = (f * f * f) * 8.0 * 0.15;
        }
    }

    /**
     * Get the quantum (smallest representable rotation step) for a given sensitivity.
     *
     * @param sentitivityInt the sensitivity step, 0-200
     * @return the angular quantum in degrees
     */
    public static double quantum(int sentitivityInt) {
        // A step outside 0..200 throws ArrayIndexOutOfBoundsException.
        return QUANTUMS[sentitivityInt];
    }

    /**
     * Distance of the delta from the nearest integer multiple of the quantum,
     * or -1 when the nearest multiple is zero.
     */
    public static double residual(double delta, double quantum) {
        // Example: delta 0.31 with quantum 0.15 gives q ≈ 2.07 and qi = 2, so the residual is
        // 0.01. Callers must treat the -1 result as "no multiple" and not as a distance.
        double q = delta / quantum;
        long qi = Math.round(q);
        if (qi == 0) return -1.0;
        return Math.abs(delta - qi * quantum);
    }

    /**
     * Comparison tolerance for two rotation values: four float ulps of the
     * magnitude, with the magnitude taken as at least 1.
     */
    public static double tolerance(double magnitude) {
        // Float ulp of the clamped magnitude. For a magnitude of 1 or less this is 4 * 2^-23 ≈
        // 4.77e-7.
        float ref = (float) Math.max(Math.abs(magnitude), 1.0);
        return 4.0 * Math.ulp(ref);
    }

    // ------- Statistical helpers -------

    public static double average(Collection<? extends Number> data) {
        if (data.isEmpty()) {
            return 0;
        }
        double total = 0;
        for (Number num : data) {
            total += num.doubleValue();
        }
        return total / data.size();
    }

    public static double variance(Collection<? extends Number> data) {
        // Fewer than two samples give 0. The sum is divided by n, so this is the population
        // variance.
        if (data.size() < 2) {
            return 0;
        }
        double avg = average(data);
        double temp = 0;
        for (Number datum : data) {
            double value = datum.doubleValue();
            temp += (avg - value) * (avg - value);
        }
        return temp / data.size();
    }

    public static double standardDeviation(Collection<? extends Number> data) {
        return Math.sqrt(variance(data));
    }

    public static int duplicates(Collection<? extends Number> data) {
        Set<Double> seen = new HashSet<>();
        int dupes = 0;
        for (Number num : data) {
            // Counts every repeat after the first, so [1, 1, 1] gives 2. Double equality treats
            // NaN as equal to NaN and 0.0 as different from -0.0.
            if (!seen.add(num.doubleValue())) {
                dupes++;
            }
        }
        return dupes;
    }

    public static double round(double num, int digits) {
        double length = Math.pow(10, digits);
        // round(1.2345, 2) gives 123.45, then 123, then 1.23. Math.round sends ties toward
        // positive infinity.
        return Math.round(num * length) / length;
    }

    public static float wrapDegrees(float value) {
        // Java % keeps the sign of the dividend, so both corrections are needed. 190 gives -170,
        // -190 gives 170, and 180 gives -180. The result lies in [-180, 180).
        float f = value % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }
}
