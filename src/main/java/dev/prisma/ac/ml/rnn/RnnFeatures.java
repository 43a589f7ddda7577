/*
 * Builds input for a sequence model from yaw and pitch deltas. statistical cuts the first len
 * samples into windows, turns each sample into a magnitude with hypot and runs extract on each
 * window. The result is padded to at least two rows, and a mask marks which rows are real. extract
 * computes fifteen raw statistics plus a constant zero slot, clears NaN and infinite values
 * through safe, then divides each slot by its SCALES entry and squashes it into (-1, 1).
 */
package dev.prisma.ac.ml.rnn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 16 statistical features per window of rotation magnitudes, scaled and
 * squashed for the sequence model.
 */
final class RnnFeatures {

    /**
     * SCALES holds one divisor per slot, so its length must equal SIZE.
     */
    static final int SIZE = 16;

    // divisor of each statistical feature before squashing
    private static final double[] SCALES = {
            5, 0.5, 10, 20, 3, 10, 20, 0.5,
            1, 15, 5, 2, 2, 2, 2, 1
    };

    private RnnFeatures() {
    }

    /** Series of features per window + binary mask (1 = real window). */
    static final class Sequence {
        final double[][] x;
        final double[] mask;

        Sequence(double[][] x, double[] mask) {
            this.x = x;
            this.mask = mask;
        }
    }

    /** Splits into 2..15 windows and extracts the features of each. */
    static Sequence statistical(double[] yaw, double[] pitch, int len) {
        // For len=100 there are 5 windows of 20 samples. For len=30 there are 2 windows of 15
        // samples. For len=10 the length is still 15, so only one window is filled.
        int windows = Math.min(15, Math.max(2, len / 20));
        int wlen = Math.max(15, len / windows);

        double[][] rows = new double[windows][];
        int count = 0;
        for (int w = 0; w < windows; w++) {
            int start = w * wlen;
            // Because wlen has a floor of 15, later windows can start past len. The loop stops
            // there.
            if (start >= len) break;
            // The last window takes all remaining samples: len=410 gives 15 windows of 27, and the
            // last window runs from 378 to 410, which is 32 samples.
            int end = (w == windows - 1) ? len : Math.min(len, start + wlen);
            // Windows shorter than 3 samples are skipped. This ensures robotic can read v[1].
            if (end - start < 3) continue;

            double[] mag = new double[end - start];
            for (int i = start; i < end; i++) {
                mag[i - start] = Math.hypot(yaw[i], pitch[i]);
            }
            rows[count++] = extract(mag);
        }

        // Padding rows are zero vectors with mask 0, so the sequence always has at least two rows.
        int n = Math.max(2, count);
        double[][] x = new double[n][];
        double[] mask = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = i < count ? rows[i] : new double[SIZE];
            mask[i] = i < count ? 1 : 0;
        }
        return new Sequence(x, mask);
    }

    /** Features of magnitude[], each divided by its scale and squashed by x/(1+|x|). */
    static double[] extract(double[] v) {
        double[] f = new double[SIZE];
        f[0] = safe(entropyHash(v));
        f[1] = safe(jiffKolmogorov(v));
        // Adds the outlier count to the count of exact repeats.
        f[2] = safe(outliers(v) + duplicates(v));
        f[3] = safe(distinct(v) / 2);
        f[4] = safe(skewness(v));
        f[5] = safe(kurtosis(v));
        f[6] = safe(Math.sqrt(variance(v)));
        f[7] = safe(gini(v));
        f[8] = safe(variation(v));
        f[9] = safe(iqr(v));
        // mode returns NaN on a tie. The difference then becomes NaN, and safe turns it into 0.
        f[10] = safe(Math.abs(average(v) - mode(v)));
        int[] rob = robotic(v);
        // The robotic counts are integers and go straight to scaling, without passing through
        // safe.
        f[11] = rob[0];
        f[12] = rob[1];
        f[13] = rob[2];
        f[14] = rob[3];
        f[15] = 0;

        // value/scale then x/(1+|x|)
        for (int i = 0; i < SIZE; i++) {
            double n = f[i] / SCALES[i];
            // For example, a raw std of 20 with scale 20 becomes 1, then 0.5. Slot 15 always stays
            // 0.
            f[i] = n / (1 + Math.abs(n));
        }
        return f;
    }

    // NaN/Infinite become 0
    private static double safe(double v) {
        return (Double.isNaN(v) || Double.isInfinite(v)) ? 0 : v;
    }

    static double average(double[] v) {
        double s = 0;
        for (double d : v) {
            s += d;
        }
        double r = s / v.length;
        // An empty array gives 0/0, which is NaN and is returned as 0.
        return Double.isNaN(r) ? 0 : r;
    }

    static double variance(double[] v) {
        double s = 0;
        for (double d : v) {
            s += d;
        }
        double avg = s / v.length;

        double varn = 0;
        for (double d : v) {
            varn += Math.pow(d - avg, 2);
        }
        return varn / v.length;
    }

    static double skewness(double[] v) {
        double sum = 0;
        for (double d : v) {
            sum += d;
        }

        double[] sorted = v.clone();
        Arrays.sort(sorted);

        int n = v.length;
        double mean = sum / n;
        // median: odd n -> sorted[n/2], even -> midpoint of the
        // central elements (indices (n-1)/2 and n/2)
        double median = (n % 2 != 0) ? sorted[n / 2]
                : (sorted[(n - 1) / 2] + sorted[n / 2]) / 2;

        // The numerator is 3 times (mean - median), divided by the variance. Zero variance gives a
        // non-finite value, which safe clears to 0.
        return 3 * (mean - median) / variance(v);
    }

    static double kurtosis(double[] v) {
        double sum = 0;
        int n = v.length;
        for (double d : v) {
            sum += d;
        }

        // For n = 3, the (n - 3) factors are zero, so the result is not finite and safe turns it
        // into 0.
        if (n < 3) {
            return 0;
        }

        double m1 = n * (n + 1.0) / ((n - 1.0) * (n - 2.0) * (n - 3.0));
        double m2 = 3 * Math.pow((n - 1.0), 2) / ((n - 2.0) * (n - 3.0));

        double avg = sum / n;
        double varn = 0, varn2 = 0;
        for (double d : v) {
            varn += Math.pow(avg - d, 2);
            varn2 += Math.pow(avg - d, 4);
        }

        // The sum of fourth-power deviations is divided by the square of (sum of squared
        // deviations / sum of values), then scaled by m1, and m2 is subtracted.
        return m1 * (varn2 / Math.pow(varn / sum, 2)) - m2;
    }

    static double variation(double[] v) {
        double mean = average(v);
        return (mean == 0) ? 0 : Math.sqrt(variance(v)) / mean;
    }

    static double gini(double[] v) {
        double[] p = v.clone();
        Arrays.sort(p);
        int n = p.length;

        double gsum = 0;
        for (double a : p) {
            for (double b : p) {
                gsum += Math.abs(a - b);
            }
        }

        double mean = average(v);
        // For {1, 3}: the ordered pairs sum to 4, n=2 and the mean is 2, so the result is 4 /
        // (2*4*2) = 0.25.
        return (mean == 0) ? 0 : gsum / (2 * n * n * mean);
    }

    static double iqr(double[] v) {
        double[] sorted = v.clone();
        Arrays.sort(sorted);
        return percentile(sorted, 75) - percentile(sorted, 25);
    }

    // nearest rank: k = ceil(P/100 * n) - 1, clamped to [0, n-1]
    private static double percentile(double[] sorted, double p) {
        // For n=20: P=75 gives k=14 and P=25 gives k=4.
        int k = (int) Math.ceil(p / 100 * sorted.length) - 1;
        if (k < 0) {
            k = 0;
        }
        if (k >= sorted.length) {
            k = sorted.length - 1;
        }
        return sorted[k];
    }

    static double mode(double[] v) {
        double m = -1;
        int count = 0;
        for (int i = 0; i < v.length; i++) {
            int c = 1;
            double vn = v[i];
            for (int j = i + 1; j < v.length; j++) {
                // Only later elements within 0.001 of v[i] are counted.
                if (Math.abs(v[j] - vn) < 0.001) {
                    c++;
                }
            }
            if (c > count) {
                m = vn;
                count = c;
            } else if (c == count) {
                // A later value that ties the best count replaces the mode with NaN. A value with
                // a higher count can set it again.
                m = Double.NaN;
            }
        }
        return m;
    }

    static int distinct(double[] v) {
        long[] bits = new long[v.length];
        for (int i = 0; i < v.length; i++) {
            // Comparing raw bits treats 0.0 and -0.0 as different values.
            bits[i] = Double.doubleToLongBits(v[i]);
        }
        Arrays.sort(bits);
        int uniques = (v.length == 0) ? 0 : 1;
        for (int i = 1; i < bits.length; i++) {
            if (bits[i] != bits[i - 1]) {
                uniques++;
            }
        }
        return uniques;
    }

    static int duplicates(double[] v) {
        return v.length - distinct(v);
    }

    // not classic fences: Q1/Q3 are the medians of the two unsorted data halves
    static int outliers(double[] v) {
        int half = v.length / 2;
        double q1 = median(v, 0, half);
        double q3 = median(v, half, v.length);

        double iqr = Math.abs(q1 - q3);
        double[] outs = new double[]{q1 - 1.5 * iqr, q3 + 1.5 * iqr};

        int count = 0;
        for (double d : v) {
            if (d < outs[0]) {
                count++;
            } else if (d > outs[1]) {
                count++;
            }
        }
        return count;
    }

    private static double median(double[] v, int from, int to) {
        int n = to - from;
        if (n % 2 == 0) {
            // The halves are taken in the order given. With an odd length, the second half gets
            // the extra element.
            return (v[from + n / 2] + v[from + n / 2 - 1]) / 2;
        }
        return v[from + n / 2];
    }

    static int entropyHash(double[] v) {
        List<Double> data = new ArrayList<>(v.length);
        for (double d : v) {
            data.add(d);
        }

        Map<Double, Long> freq = data.stream()
                .collect(Collectors.groupingBy(Number::doubleValue,
                        Collectors.counting()));

        double total = data.size();
        double entropy = -freq.values().stream()
                .mapToDouble(c -> c / total
                        * (Math.log(c / total) / Math.log(2)))
                .sum();

        // Returns an integer: the hash code of the entropy double divided by 10000, truncated
        // toward zero.
        return Double.hashCode(entropy) / 10000;
    }

    static int jiffKolmogorov(double[] v) {
        if (v.length < 2) {
            return 0;
        }

        double[] jiff = new double[v.length - 1];
        // the differences are taken in float
        float old = (float) v[0];
        for (int i = 1; i < v.length; i++) {
            float n = (float) v[i];
            jiff[i - 1] = Math.abs(Math.abs(n) - Math.abs(old));
            old = n;
        }
        Arrays.sort(jiff);

        double d = 0;
        for (int i = 0; i < jiff.length; i++) {
            // d is the largest gap between the rank fraction (i+1)/m and the sorted difference
            // itself. The int cast of d/4 gives 0 whenever d is below 4.
            double empirical = (double) (i + 1) / jiff.length;
            d = Math.max(d, Math.abs(empirical - jiff[i]));
        }
        return (int) (d / 4);
    }

    // counts steps whose size stays close to the first step while being large
    static int[] robotic(double[] v) {
        double old = v[0];
        // The reference step is from v[0] to v[1]. The 3-sample minimum in statistical ensures it
        // exists.
        double first = Math.abs(v[0] - v[1]);
        int robotized = 0, machine = 0, constant = 0, aggressive = 0;
        // The first pass compares v[0] with itself, so nd is 0 and nothing is counted.
        for (double d : v) {
            double nd = Math.abs(d - old);
            double robo = Math.abs(nd - first);
            // With a first step of 3.0, a later step of 4.5 gives robo 1.5, which counts as
            // robotized and aggressive but not as machine or constant.
            if (robo < 2.0 && nd > 2.5) {
                robotized++;
            }
            if (robo < 0.99 && nd > 4.0) {
                machine++;
            }
            if (robo < 0.02 && nd > 3.0) {
                constant++;
            }
            if (robo < 2.0 && nd > 3.0) {
                aggressive++;
            }
            old = d;
        }
        return new int[]{robotized, machine, constant, aggressive};
    }
}
