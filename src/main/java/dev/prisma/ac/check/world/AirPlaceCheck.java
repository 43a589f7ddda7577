package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

/**
 * World — A: block placed against empty space (no adjacent block).
 */
public final class AirPlaceCheck extends Check {

    public AirPlaceCheck(PlayerData data) {
        super(data, "World", "airplace");
    }

    /** Classifies the L1 distance of a click offset:
     *  0 for the same cell, 1 for a face-adjacent cell, -1 otherwise. */
    public static int bucketClick(int dx, int dy, int dz) {
        int d = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        return d == 0 ? 0 : d == 1 ? 1 : -1;
    }

    public void onPlace(boolean againstNothing, String against) {
        if (!isEnabled()) {
            return;
        }

        if (againstNothing) {
            // Each placement against nothing adds 1.0, capped at maxBuffer, so with the default a
            // single flag already fills the buffer.
            increaseBuffer(1.0, setting("maxBuffer", 1.0),
                    Lang.t("A: blocco piazzato contro ", "A: block placed against ") + against);
        } else {
            // With the default reward of 0.05, twenty normal placements undo one flagged
            // placement.
            decreaseBuffer(setting("reward", 0.05));
        }
    }
}
