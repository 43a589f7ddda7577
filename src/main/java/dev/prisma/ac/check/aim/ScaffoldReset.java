package dev.prisma.ac.check.aim;

import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.math.MathUtil;

/**
 * Riconosce un giro grande che parte o arriva su uno yaw multiplo di 45 gradi con il pitch
 * alto, come dopo un reset della vista durante lo scaffold.
 */
public final class ScaffoldReset {

    private ScaffoldReset() {}

    /**
     * Il giro supera minTurn e almeno un estremo con pitch >= minPitch sta sulla griglia di 45
     * gradi, entro mezzo quantum (o 0.1 gradi senza quantum).
     */
    public static boolean matches(RotationUpdate update, double quantum, double minTurn, double minPitch) {
        float from = update.getFrom().getX();
        float to = update.getTo().getX();
        double turn = Math.abs(MathUtil.wrapDegrees(to - from));
        if (turn < minTurn) return false;
        // Example: quantum 0.15 gives a tolerance of 0.095 degrees.
        double tolerance = quantum > 0 ? quantum * 0.5 + 0.02 : 0.1;
        return (update.getTo().getY() >= minPitch && onGrid(to, tolerance))
                || (update.getFrom().getY() >= minPitch && onGrid(from, tolerance));
    }

    /** Yaw entro la tolleranza da un multiplo di 45 gradi. */
    private static boolean onGrid(float yaw, double tolerance) {
        // abs makes negative yaws symmetric. -90.05 leaves 0.05 and 44.97 leaves 0.03, so both are
        // on the grid.
        double m = Math.abs(yaw) % 45.0;
        return Math.min(m, 45.0 - m) <= tolerance;
    }
}
