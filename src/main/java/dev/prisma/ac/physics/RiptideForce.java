package dev.prisma.ac.physics;

import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Riptide force, trusted per level only once a measured force matched vanilla. Any
 * mismatch marks the formula as changed, and no level is trusted until {@link #reset}.
 */
public final class RiptideForce {
    public static final int MAX_LEVEL = 255;

    /** Allowed difference between a measured force and vanilla's. */
    private static final double TOLERANCE = 0.001;

    /** Non-zero for each level whose vanilla force was confirmed. */
    private static final AtomicIntegerArray CONFIRMED = new AtomicIntegerArray(MAX_LEVEL + 1);
    /**
     * Shared by every caller and thread, hence the atomic array and the volatile flag.
     */
    private static volatile boolean datapack;

    private RiptideForce() {
    }

    /** Vanilla: {@code 1.5 + 0.75 × (level - 1)}. */
    public static float vanilla(int level) {
        // Level 1 gives 1.5, and level 3 gives 3.0.
        return 1.5f + 0.75f * (level - 1);
    }

    /** Feeds a measured force back. Any value disagreeing with vanilla marks the formula as changed. */
    public static void learn(int level, double force) {
        if (Double.isNaN(force) || Double.isInfinite(force)) return;
        if (level <= 0) {
            // Without riptide there should be no force at all.
            if (force > TOLERANCE) datapack = true;
            return;
        }
        // Levels past MAX_LEVEL neither confirm a level nor mark the formula as changed.
        if (level > MAX_LEVEL) return;
        if (Math.abs(force - vanilla(level)) <= TOLERANCE) {
            CONFIRMED.set(level, 1);
        } else {
            datapack = true;
        }
    }

    /**
     * The force to trust for this level: vanilla once confirmed, NaN while it is not
     * confirmed or the formula was found changed.
     */
    public static float force(int level) {
        if (level < 0 || datapack) return Float.NaN;
        // Level 0 needs no confirmation, but still yields NaN once the formula was marked changed.
        if (level == 0) return 0;
        if (level > MAX_LEVEL || CONFIRMED.get(level) == 0) return Float.NaN;
        return vanilla(level);
    }

    /** Forgets everything learned. */
    public static void reset() {
        datapack = false;
        for (int level = 0; level <= MAX_LEVEL; level++) CONFIRMED.set(level, 0);
    }
}
