package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

/**
 * Flies on air jumps.
 *
 * While airborne after a jump, the height climbed is compared with the highest apex the jump
 * could reach; a rise above that apex beyond the tolerance is flagged once per air phase.
 * Tainted or unpredictable phases and recent damage are skipped. Landings without a flag lower
 * the buffer.
 */
public final class HighJumpCheck extends Check {

    /** Set once the current air phase has flagged; cleared when the phase ends. */
    private boolean flaggedThisPhase;

    public HighJumpCheck(PlayerData data) {
        super(data, "Movement", "highjump");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;

        Prediction p = data.getPrediction();
        // Any tick that is not airborne ends the air phase. A landing that never flagged lowers
        // the buffer, and clearing the flag lets the next jump be judged.
        if (p == null || !p.isAirborne()) {
            if (p != null && p.hasLanded() && !flaggedThisPhase) decreaseBuffer(setting("reward", 0.25));
            flaggedThisPhase = false;
            return;
        }
        // Once the phase has flagged it is not judged again, so one high jump adds at most 1.0 to
        // the buffer.
        if (flaggedThisPhase || !p.isAirJumped() || p.isAirTainted()
                || !p.isPredictable() || data.recentlyDamaged()) return;

        // Example: a rise of 1.30 against an apex of 1.25 gives 0.05, which does not pass the
        // default tolerance of 0.05.
        double excess = p.getAirRise() - p.getAirApex();
        if (excess > setting("tolerance", 0.05)) {
            flaggedThisPhase = true;
            increaseBuffer(1.0, setting("maxBuffer", 1.0),
                    Lang.t("salito di ", "rose ") + MathUtil.round(p.getAirRise(), 3)
                            + Lang.t(" blocchi (max ", " blocks (max ")
                            + MathUtil.round(p.getAirApex(), 3)
                            + Lang.t(", salto ", ", jump ")
                            + MathUtil.round(p.getJumpPower(), 3) + ")");
        }
    }
}
