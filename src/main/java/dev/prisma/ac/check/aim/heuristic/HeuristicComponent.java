package dev.prisma.ac.check.aim.heuristic;

import java.util.List;

/**
 * One slice of the aim-suspicion score, evaluated on an accel window.
 */
public interface HeuristicComponent {
    /**
     * A short identifier for the slice, such as "cluster" or "randomizer".
     */
    String name();

    /** Score this accel window. */
    double evaluate(List<Double> accels);

    /** Human-readable reason if the score contributed anything. */
    String detail();

    /** Whether the evaluate output should be scaled to the current rotation quantum. */
    default boolean scaledToQuantum() { return false; }
}
