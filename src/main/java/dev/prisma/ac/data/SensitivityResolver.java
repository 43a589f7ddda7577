/*
 * Infers a fixed step size (the quantum) from rotation deltas by finding a value of which each
 * recent delta is a whole multiple within float-rounding tolerance. feed stores samples in a
 * 60-slot ring; once 12 are stored, tryLock tests divisors of the smallest delta and refines each
 * by weighted least squares. While locked, each delta either refines the quantum or drops the
 * lock. A learning budget that runs out before any lock marks the input unquantized. One that runs
 * out after an earlier lock makes feed return true and cuts the next budget to 30.
 */
package dev.prisma.ac.data;

import dev.prisma.ac.math.MathUtil;

public final class SensitivityResolver {
    private static final int SAMPLES_TO_LOCK = 12;
    private static final int LEARNING_BUDGET = 60;
    private static final int SUSPECT_BUDGET = 30;
    private static final int MAX_COUNTS = 64;
    private static final double MIN_QUANTUM = MathUtil.quantum(0) * 0.999;
    private static final double MAX_QUANTUM = MathUtil.quantum(200) * 1.001;
    private static final double PRODUCT_ERROR = 2.5e-7;
    private static final double FRAME_ULPS = 64.0;

    /**
     * 64 float ulps plus a relative term; a delta of 2.0 at ulp 1.19e-7 allows about 7.6e-6 +
     * 5e-7.
     */
    static double tolerance(double delta, double ulp) {
        return FRAME_ULPS * ulp + PRODUCT_ERROR * delta;
    }

    /**
     * k may round to 0, so a delta within tolerance of zero fits any q.
     */
    public static boolean fitsQuantum(double delta, double angleMagnitude, double q) {
        double abs = Math.abs(delta);
        // Ulp is taken at float precision and floored at 1.0, so small angles still get the ulp of
        // 1.0.
        double ulp = Math.ulp((float) Math.max(Math.abs(angleMagnitude), 1.0));
        long k = Math.round(abs / q);
        return Math.abs(abs - k * q) <= tolerance(abs, ulp) + k * q * 1.0e-6;
    }

    /**
     * Gives the error budget fitsQuantum-style checks allow, with a caller-given slack per count
     * in place of the relative term.
     */
    public static double fitSlack(double delta, double angleMagnitude, double q, double perStep) {
        double abs = Math.abs(delta);
        double ulp = Math.ulp((float) Math.max(Math.abs(angleMagnitude), 1.0));
        long k = Math.round(abs / q);
        return tolerance(abs, ulp) + k * perStep;
    }

    /**
     * Ring of raw deltas and their ulps; head is the next write slot and stored the fill count,
     * capped at 60.
     */
    private final double[] learnDelta = new double[LEARNING_BUDGET];
    private final double[] learnUlp = new double[LEARNING_BUDGET];
    private int stored, head;
    /**
     * Counts feeds since the last lock or budget expiry, separate from stored.
     */
    private int samples;
    /**
     * Scratch copies for tryLock, ordered newest first.
     */
    private final double[] workDelta = new double[LEARNING_BUDGET];
    private final double[] workUlp = new double[LEARNING_BUDGET];

    /**
     * -1 means unlocked; sumKD and sumKK keep the weighted sums so accept can update the fit one
     * sample at a time.
     */
    private double quantum = -1;
    private double sumKD, sumKK;
    private double perCount;
    private boolean everLocked;
    private boolean unquantized;
    private int relearnFailures;

    public SensitivityResolver() {
        reset();
    }

    /**
     * Leaves everLocked, unquantized and relearnFailures as they are.
     */
    private void reset() {
        samples = 0;
        stored = 0;
        head = 0;
        quantum = -1;
        sumKD = 0;
        sumKK = 0;
        perCount = 0;
    }

    public boolean feed(double delta, double angleMagnitude) {
        double ulp = Math.ulp((float) Math.max(Math.abs(angleMagnitude), 1.0));
        if (quantum > 0) return feedLocked(delta, ulp);

        push(delta, ulp);
        samples++;
        // While unquantized, relocking is tried only on every fifth sample.
        if (!(unquantized && samples % 5 != 0) && relock()) return false;
        // After a lock has been lost, relearning gets half the budget.
        int budget = relearnFailures > 0 ? SUSPECT_BUDGET : LEARNING_BUDGET;
        if (samples >= budget) {
            samples = 0;
            return attemptFailed();
        }
        return false;
    }

    private void push(double delta, double ulp) {
        learnDelta[head] = delta;
        learnUlp[head] = ulp;
        head = (head + 1) % LEARNING_BUDGET;
        stored = Math.min(stored + 1, LEARNING_BUDGET);
    }

    private boolean relock() {
        if (stored < SAMPLES_TO_LOCK) return false;
        // Try all stored samples first, then smaller sets of the most recent ones.
        int[] tries = {stored, Math.min(stored, SAMPLES_TO_LOCK * 2), SAMPLES_TO_LOCK};
        // Skips repeated sizes; with 12 stored all three tries are 12 and run once.
        int last = -1;
        for (int n : tries) {
            if (n == last) continue;
            last = n;
            if (tryLock(n)) {
                everLocked = true;
                unquantized = false;
                relearnFailures = 0;
                samples = 0;
                return true;
            }
        }
        return false;
    }

    private boolean feedLocked(double delta, double ulp) {
        // Rounds the signed delta, so a negative delta gives k of 0 or less and misses.
        long k = Math.round(delta / quantum);
        double tolerance = tolerance(delta, ulp);
        if (k >= 1 && Math.abs(delta - k * quantum) <= tolerance + k * uncertainty()) {
            accept(delta, k, tolerance);
            push(delta, ulp);
            return false;
        }
        // A delta that fits an eighth of the quantum is tolerated without touching the lock.
        double scoped = quantum / 8.0;
        // Only used while an eighth of the quantum exceeds 20 tolerances, so tiny steps cannot
        // match everything.
        if (scoped > 20.0 * tolerance) {
            long ks = Math.round(delta / scoped);
            if (ks >= 1
                    && Math.abs(delta - ks * scoped) <= tolerance + ks * (uncertainty() / 8.0))
                return false;
        }
        // On a miss the lock is dropped; true is returned unless the stored samples relock at once.
        {
            // The miss is pushed first so the immediate relock over all stored samples includes
            // it.
            push(delta, ulp);
            quantum = -1;
            sumKD = 0;
            sumKK = 0;
            perCount = 0;
            samples = 0;
            if (tryLock(stored)) return false;
            return true;
        }
    }

    private void accept(double delta, long k, double tolerance) {
        // Weight 1/tolerance² favours precise samples; the quantum is re-solved as the weighted
        // ratio.
        double w = 1 / (tolerance * tolerance);
        sumKD += w * k * delta;
        sumKK += w * k * k;
        quantum = sumKD / sumKK;
        // perCount only shrinks, so the uncertainty band never widens while locked.
        perCount = Math.min(perCount, tolerance / k);
    }

    private double uncertainty() {
        return 2 * perCount;
    }

    private boolean tryLock(int n) {
        for (int i = 0; i < n; i++) {
            // Walks back from the newest slot; the double modulo keeps the index non-negative, so
            // head 0 and i 0 give 59.
            int idx = ((head - 1 - i) % LEARNING_BUDGET + LEARNING_BUDGET) % LEARNING_BUDGET;
            workDelta[i] = learnDelta[idx];
            workUlp[i] = learnUlp[idx];
        }
        double[] learnDelta = workDelta;
        double[] learnUlp = workUlp;
        int samples = n;
        double smallest = Double.MAX_VALUE;
        // The smallest delta is assumed to be a whole number of steps; 0.6 yields candidates 0.6,
        // 0.3, 0.2 and so on.
        for (int i = 0; i < samples; i++) smallest = Math.min(smallest, learnDelta[i]);
        for (int counts = 1; counts <= MAX_COUNTS; counts++) {
            double candidate = smallest / counts;
            if (candidate > MAX_QUANTUM) continue;
            // Candidates fall as counts rise, so once below the minimum none later can fit.
            if (candidate < MIN_QUANTUM) break;
            double q = candidate;
            double kd = 0;
            double kk = 0;
            boolean fits = true;
            // Up to three passes re-round each count against the refined q until the fit settles.
            for (int pass = 0; pass < 3 && fits; pass++) {
                kd = 0;
                kk = 0;
                for (int i = 0; i < samples && fits; i++) {
                    long k = Math.round(learnDelta[i] / q);
                    fits = k >= 1;
                    double tol = tolerance(learnDelta[i], learnUlp[i]);
                    double w = 1 / (tol * tol);
                    kd += w * k * learnDelta[i];
                    kk += w * k * k;
                }
                if (!fits) break;
                q = kd / kk;
                fits = q >= MIN_QUANTUM && q <= MAX_QUANTUM;
            }
            if (!fits) continue;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < samples; i++) {
                long k = Math.round(learnDelta[i] / q);
                best = Math.min(best, tolerance(learnDelta[i], learnUlp[i]) / Math.max(1, k));
            }
            // Each sample may miss by its tolerance plus twice the smallest per-count tolerance
            // for every count.
            double slack = 2 * best;
            for (int i = 0; i < samples && fits; i++) {
                long k = Math.round(learnDelta[i] / q);
                fits = k >= 1 && Math.abs(learnDelta[i] - k * q) <= tolerance(learnDelta[i], learnUlp[i]) + k * slack;
            }
            if (!fits) continue;

            quantum = q;
            sumKD = kd;
            sumKK = kk;
            perCount = best;
            return true;
        }
        return false;
    }

    private boolean attemptFailed() {
        // Without any past lock the budget expiry only marks the input unquantized; after a lock
        // it counts a failure and signals the caller.
        if (!everLocked) {
            unquantized = true;
            return false;
        }
        relearnFailures++;
        return true;
    }

    /**
     * Leaves any current quantum and the stored samples in place.
     */
    public void giveUp() {
        everLocked = false;
        unquantized = true;
        relearnFailures = 0;
        samples = 0;
    }

    public boolean isLearning() {
        return quantum <= 0 && !unquantized;
    }

    public boolean isLocked() {
        return quantum > 0;
    }

    public double getQuantum() {
        return quantum > 0 ? quantum : -1;
    }

    public double getUncertainty() {
        return quantum > 0 ? uncertainty() : -1;
    }

    public double getPercent() {
        if (quantum <= 0) return -1;
        // Inverts quantum = 1.2·(0.6·s + 0.2)³ with s = percent/200; a quantum of 0.15 gives cbrt
        // 0.5, slider 0.5, so 100.
        double slider = (Math.cbrt(quantum / 1.2) - 0.2) / 0.6;
        return Math.max(0, Math.min(200, slider * 200));
    }

    public boolean isUnquantized() {
        return unquantized;
    }

    public boolean hasEverLocked() {
        return everLocked;
    }

    public int getRelearnFailures() {
        return relearnFailures;
    }

    public int getAliveCount() {
        return quantum > 0 ? 1 : 0;
    }

    public int getSamples() {
        return samples;
    }
}
