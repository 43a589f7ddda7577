/*
 * Scores 1.0 when a window has more than three small rises and more than three small falls between
 * neighbouring values, where a step counts only if its size is above 0.01 and below 2; otherwise
 * it scores 0.
 */
package dev.prisma.ac.check.aim.heuristic;

import java.util.List;
import java.util.function.Consumer;

/**
 * Counts small accel deltas in both directions within a window:
 * many rises together with many falls score.
 */
public final class RandomizerComponent implements HeuristicComponent {

    private String detail = "";

    @Override public String name() { return "randomizer"; }

    @Override
    public double evaluate(List<Double> w) {
        int up = 0, down = 0;
        // Starts at 2, so the step from the first value to the second is never counted.
        for (int i = 2; i < w.size(); i++) {
            double d = w.get(i) - w.get(i - 1);
            if (d > 0.01 && d < 2) up++;
            else if (d < -0.01 && d > -2) down++;
        }
        Consumer<int[]> tc = testCounts;
        if (tc != null) tc.accept(new int[]{up, down});
        if (up > 3 && down > 3) {
            // Detail is rewritten only on a hit, so a zero score leaves the previous text in
            // place.
            detail = "up=" + up + " down=" + down;
            return 1.0;
        }
        return 0.0;
    }

    @Override public String detail() { return detail; }

    public static volatile Consumer<int[]> testCounts;
}
