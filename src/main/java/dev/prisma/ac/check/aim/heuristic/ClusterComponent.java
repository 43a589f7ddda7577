/*
 * Scores an accel window by counting values close to its first value and above floor levels:
 * values within 0.99 and above 4.0 add 2 or 3, and values within 0.02 and above 3.0 add 1.5. The
 * other counts only feed the detail text or the test hook.
 */
package dev.prisma.ac.check.aim.heuristic;

import dev.prisma.ac.math.MathUtil;

import java.util.List;
import java.util.function.Consumer;

/**
 * Counts accel values that stay close to the first value of the window.
 * The threshold for near-constant values is tighter when the sensitivity is above 65.
 */
public final class ClusterComponent implements HeuristicComponent {

    private String detail = "";
    /**
     * Starts at -1, so the stricter cut-off stays off until setSensitivity gets a value above 65.
     */
    private double sensitivity = -1;

    public void setSensitivity(double percent) { this.sensitivity = percent; }

    @Override public String name() { return "cluster"; }

    @Override
    public double evaluate(List<Double> w) {
        // Throws on an empty window; the first value is tested against itself at distance 0, so a
        // first value of 3.5 counts in similar, low and lowAccel.
        double ref = w.get(0);
        int similar = 0, low = 0, mid = 0, lowAccel = 0;
        for (double v : w) {
            double abs = Math.abs(v - ref);
            if (abs < 2.0 && v > 2.5) similar++;
            if (abs < 2.0 && v > 3.0) low++;
            if (abs < 0.99 && v > 4.0) mid++;
            if (abs < 0.02 && v > 3.0) lowAccel++;
        }
        boolean sens = sensitivity > 65;
        Consumer<int[]> tc = testCounts;
        if (tc != null) tc.accept(new int[]{similar, low, mid, lowAccel, sens ? 1 : 0});
        double s = 0;
        StringBuilder why = new StringBuilder();
        // Nine or more values add 3.0; exactly eight add 2.0.
        if (mid > 8) { s += 3.0; why.append("aim "); }
        else if (mid > 7) { s += 2.0; why.append("aim "); }
        // Five near-constant values score at sensitivity 70 (5 > 3) but not at the default (5 <=
        // 6).
        if (lowAccel > (sens ? 3 : 6)) { s += 1.5; why.append("constant "); }
        if (s > 0) detail = why.toString().trim() + " sync=" + similar + " aim=" + mid +
                " const=" + lowAccel + " ref=" + MathUtil.round(ref, 2);
        return s;
    }

    @Override public String detail() { return detail; }

    @Override public boolean scaledToQuantum() { return true; }

    public static volatile Consumer<int[]> testCounts;
}
