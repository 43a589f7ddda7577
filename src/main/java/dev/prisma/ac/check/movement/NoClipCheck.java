package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

/** The player stays inside a solid block for several ticks in a row. */
public final class NoClipCheck extends Check {

    /** How far the box is shrunk from each face before it is judged. */
    public static final double SHRINK = 0.0625;
    private int streak;

    public NoClipCheck(PlayerData data) {
        super(data, "Movement", "noclip");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        // Exempt states reset the streak without lowering the buffer.
        if (data.isSpectator() || data.isInVehicle() || data.recentlyTeleported()) {
            streak = 0;
            return;
        }
        if (!data.getContext().insideBlock) {
            streak = 0;
            decreaseBuffer(0.5);
            return;
        }
        streak++;
        // With the default of 4, the fourth tick in a row inside a block flags. The streak then
        // restarts, so the next flag needs four more.
        if (streak < (int) setting("minStreak", 4.0)) {
            return;
        }
        streak = 0;
        increaseBuffer(2.0, setting("maxBuffer", 4.0),
                Lang.t("dentro un blocco solido", "inside a solid block"));
    }

    /** The box judged against solid blocks: no taller than it is wide, then
     * shrunk on every side. */
    public static double[] judgedBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // The height is capped at the width along x. A 0.6-wide, 1.8-tall box becomes 0.6 tall,
        // then 0.475 on both axes after shrinking.
        double maxY2 = Math.min(maxY, minY + (maxX - minX));
        return new double[]{
                minX + SHRINK, minY + SHRINK, minZ + SHRINK,
                maxX - SHRINK, maxY2 - SHRINK, maxZ - SHRINK
        };
    }
}
