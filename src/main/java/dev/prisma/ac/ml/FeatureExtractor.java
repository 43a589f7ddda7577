/*
 * Turns a list of angular magnitudes into a fixed vector of FEATURES values, in the order of
 * NAMES. extract computes the mean and standard deviation once and passes them to the helpers that
 * need them. Lists with fewer than four values give an all-zero vector. AimModel.load rejects a
 * model whose weight, mean or std lists are not FEATURES long, and AimModel.explain labels its
 * result through NAMES.
 */
package dev.prisma.ac.ml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Behavioral features over a window of angular magnitudes (degrees between
 * consecutive rotations).
 */
public final class FeatureExtractor {

    public static final int WINDOW = 40;
    /**
     * Must match both the length of NAMES and the number of slots that extract fills.
     */
    public static final int FEATURES = 10;

    public static final String[] NAMES = {
            "mean", "std", "cv", "iqr", "entropy", "distinctRatio",
            "skewness", "kurtosis", "jiff3Std", "ratioCv"
    };

    private FeatureExtractor() {
    }

    public static double[] extract(List<Double> mags) {
        int n = mags.size();
        double[] f = new double[FEATURES];
        // This guard also means the helpers below never see an empty list when called from
        // extract.
        if (n < 4) return f;

        double mean = mean(mags);
        double std = std(mags, mean);
        f[0] = mean;
        f[1] = std;
        // A mean that is not positive gives a cv of 0 instead of a division by zero.
        f[2] = mean > 0.0D ? std / mean : 0.0D;
        f[3] = iqr(mags);
        f[4] = entropy(mags);
        f[5] = distinctRatio(mags);
        f[6] = moment(mags, mean, std, 3);
        f[7] = moment(mags, mean, std, 4);
        f[8] = jiffStd(mags, 3);
        f[9] = ratioCv(mags);
        return f;
    }

    static double mean(List<Double> v) {
        double s = 0.0D;
        for (double x : v) s += x;
        return s / v.size();
    }

    static double std(List<Double> v, double mean) {
        double s = 0.0D;
        for (double x : v) {
            double d = x - mean;
            s += d * d;
        }
        // Population standard deviation: it divides by n, not n-1.
        return Math.sqrt(s / v.size());
    }

    static double iqr(List<Double> v) {
        List<Double> s = new ArrayList<>(v);
        Collections.sort(s);
        int n = s.size();
        // Plain index quantiles with no interpolation: for n=40 this is s[30] - s[10].
        return s.get((int) (n * 0.75D)) - s.get((int) (n * 0.25D));
    }

    /** Shannon entropy (bits) on values quantized to thousandths. */
    static double entropy(List<Double> v) {
        Map<Long, Integer> counts = new HashMap<>();
        for (double x : v) {
            // Quantization to thousandths makes 1.2341 and 1.2344 share the key 1234.
            long key = Math.round(x * 1000.0D);
            counts.merge(key, 1, Integer::sum);
        }
        double total = v.size();
        double e = 0.0D;
        for (int c : counts.values()) {
            double p = c / total;
            e -= p * (Math.log(p) / Math.log(2.0D));
        }
        return e;
    }

    /** Share of distinct values (same quantization as entropy). */
    static double distinctRatio(List<Double> v) {
        Map<Long, Integer> counts = new HashMap<>();
        for (double x : v) counts.merge(Math.round(x * 1000.0D), 1, Integer::sum);
        return (double) counts.size() / v.size();
    }

    /** Standardized moment: 3 = skewness, 4 = kurtosis. */
    static double moment(List<Double> v, double mean, double std, int p) {
        // If every value is equal, std is 0 and the moment is 0 rather than NaN.
        if (std <= 0.0D) return 0.0D;
        double s = 0.0D;
        for (double x : v) s += Math.pow((x - mean) / std, p);
        return s / v.size();
    }

    /** Std after taking the absolute difference of absolute values depth times. */
    static double jiffStd(List<Double> v, int depth) {
        List<Double> a = new ArrayList<>(v);
        for (int d = 0; d < depth; d++) {
            List<Double> diff = new ArrayList<>(Math.max(a.size() - 1, 0));
            for (int i = 1; i < a.size(); i++) {
                diff.add(Math.abs(Math.abs(a.get(i)) - Math.abs(a.get(i - 1))));
            }
            a = diff;
            // Each round removes one value, so with the minimum of 4 inputs the third round leaves
            // 1 value and the method returns 0. With 5 inputs it leaves 2 values.
            if (a.size() < 2) return 0.0D;
        }
        return std(a, mean(a));
    }

    /** Coefficient of variation of consecutive magnitude ratios. */
    static double ratioCv(List<Double> v) {
        List<Double> ratios = new ArrayList<>();
        for (int i = 1; i < v.size(); i++) {
            double prev = v.get(i - 1);
            // Ratios whose previous value is at or below 1e-6 are skipped so there is no division
            // by a near-zero value.
            if (prev > 1.0E-6D) ratios.add(v.get(i) / prev);
        }
        if (ratios.size() < 2) return 0.0D;
        double mean = mean(ratios);
        return mean > 0.0D ? std(ratios, mean) / mean : 0.0D;
    }
}
