package dev.prisma.ac.physics;

import java.util.ArrayList;
import java.util.List;

/**
 * Strider riding speed: a warm and a cold lane, each run through the pig's boost curve.
 */
public final class StriderPhysics {
    public static final int PROTOCOL = 774;

    public static final float WARM = 0.55f;
    public static final float COLD = 0.35f;

    public static final String SUFFOCATING_NAMESPACE = "minecraft";
    public static final String SUFFOCATING_KEY = "suffocating";
    /** Amount of the suffocating speed modifier. */
    public static final double SUFFOCATING_AMOUNT = -0.34f;

    public static final int ADD_VALUE = 0;
    public static final int ADD_MULTIPLIED_BASE = 1;
    public static final int ADD_MULTIPLIED_TOTAL = 2;
    private static final int[] MODES = {ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL};

    private StriderPhysics() {
    }

    public static boolean isStrider(String entityType) {
        return "STRIDER".equals(entityType);
    }

    /**
     * Evaluates an attribute: added values first, then multiples of that sum, then
     * multiplications of the total; NaN becomes 0 and the result is clamped to [0, 1024].
     */
    public static double attribute(double base, double[] amounts, int[] operations) {
        double value = base;
        for (int i = 0; i < amounts.length; i++) {
            // operations needs at least amounts.length entries; codes other than the three modes
            // are ignored. Example: base 0.1 with add 0.05, base multiple 0.5 and total multiple
            // -0.34 gives 0.15, then 0.225, then 0.1485.
            if (operations[i] == ADD_VALUE) value += amounts[i];
        }
        double result = value;
        for (int i = 0; i < amounts.length; i++) {
            if (operations[i] == ADD_MULTIPLIED_BASE) result += value * amounts[i];
        }
        for (int i = 0; i < amounts.length; i++) {
            if (operations[i] == ADD_MULTIPLIED_TOTAL) result *= 1.0 + amounts[i];
        }
        return Double.isNaN(result) ? 0.0 : Math.max(0.0, Math.min(1024.0, result));
    }

    /** {@code movementSpeed × (cold or warm) × boost}. */
    public static float riddenSpeed(double movementSpeed, boolean suffocating, float factor) {
        return (float) (movementSpeed * (suffocating ? COLD : WARM) * factor);
    }

    /** The warm and cold base lanes, warm first. */
    public static double[] lanes(double warm, double cold) {
        // Order matches MODES: the warm lane is tagged ADD_MULTIPLIED_BASE and the cold lane
        // ADD_MULTIPLIED_TOTAL.
        return new double[]{warm * WARM, cold * COLD};
    }

    /** Each lane's mode, in {@link #lanes} order. */
    public static int[] modes() {
        // A copy, so callers cannot change MODES.
        return MODES.clone();
    }

    /** Every base mount steered to both lanes times the boost curve. */
    public static List<HorsePhysics.Mount> mounts(List<HorsePhysics.Mount> base, double warm, double cold,
                                                  int counter, int maxSpin) {
        // Room for two lanes of up to five speeds each, per base mount.
        List<HorsePhysics.Mount> out = new ArrayList<>(base.size() * 10);
        double[] laneList = lanes(warm, cold);
        for (int i = 0; i < laneList.length; i++) {
            for (float speed : PigPhysics.speedsOf(laneList[i], counter, maxSpin)) {
                for (HorsePhysics.Mount m : base) {
                    HorsePhysics.Mount steered = m.steered(speed, MODES[i]);
                    // A mount already in the list, by equals, is not added again; the first one is
                    // kept.
                    if (!out.contains(steered)) out.add(steered);
                }
            }
        }
        return out;
    }
}
