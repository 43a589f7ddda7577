/*
 * Judges vertical movement against the prediction on predictable, unpushed, undamaged ticks that
 * exact physics did not confirm. Check A flags a rise on a tick touching ground when the vertical
 * offset exceeds tolerance, unless startedOnBounce finds a cell with flag 16 under the starting
 * box. Check B flags a drop on a tick ending on ground when the downward offset exceeds
 * reverseTolerance. A flagging tick returns before the reward, so only ticks with no flag decrease
 * the buffer.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.physics.CellInfo;
import dev.prisma.ac.physics.CollisionSnapshot;
import dev.prisma.ac.prediction.Prediction;

public final class StepCheck extends Check {

    public StepCheck(PlayerData data) {
        super(data, "Movement", "step");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        Prediction pred = data.getPrediction();
        if (pred == null || !pred.isPredictable() || pred.isConfirmedByExactEngine() || pred.isPushed()
                || data.recentlyDamaged()) {
            // Unpredictable, exactly confirmed, pushed or damaged ticks are
            // not judged.
            decreaseBuffer(setting("reward", 0.02));
            return;
        }
        // Ground at either end counts, so a step up from or onto ground is covered.
        boolean groundTick = pred.isGroundAtStart() || pred.isGroundAtEnd();
        double hinted = pred.getVerticalOffset();

        // A: rise above the prediction on a ground tick, unless it started on a bounce.
        if (groundTick && update.getDeltaY() > 0.0 && hinted > setting("tolerance", 0.03)
                && !startedOnBounce(update)) {
            increaseBuffer(setting("weight", 1.0), setting("maxBuffer", 1.5),
                    Lang.t("A: salita di ", "A: rise of ") + MathUtil.round(update.getDeltaY(), 3)
                            + Lang.t(" blocchi in un tick (max ", " blocks in one tick (max ")
                            + MathUtil.round(pred.getMaxUp(), 3) + ")");
            // Returning here stops the same tick from also being judged by B.
            return;
        }
        // B: drop beyond the prediction while landing in the same tick.
        double hintedDown = pred.getDownwardOffset();
        if (pred.isGroundAtEnd() && update.getDeltaY() < 0.0
                && hintedDown > setting("reverseTolerance", 0.05)) {
            increaseBuffer(setting("weight", 1.0), setting("maxBuffer", 1.5),
                    Lang.t("B: discesa di ", "B: drop of ") + MathUtil.round(-update.getDeltaY(), 3)
                            + Lang.t(" blocchi atterrando nello stesso tick", " blocks while landing in the same tick"));
            return;
        }

        decreaseBuffer(setting("reward", 0.02));
    }

    /**
     * True when a cell below a corner of the player's starting box carries
     * feature flag 16.
     */
    private boolean startedOnBounce(MovementUpdate update) {
        CollisionSnapshot w = data.getCollisionSnapshot();
        // Without a snapshot no bounce can be proven, so A may still flag.
        if (w == null) return false;
        // The start position is the reported end position minus this tick's deltas.
        double x0 = update.getX() - update.getDeltaX();
        double y0 = update.getY() - update.getDeltaY();
        double z0 = update.getZ() - update.getDeltaZ();
        double scale = data.getContext().attributesKnown ? data.getContext().attrScale : 1.0;
        // Half-width 0.3 scaled by attrScale, pulled in by 0.001 so a corner lying exactly on a
        // cell border falls in the cell under the box; scale 1 gives 0.299, scale 0.5 gives 0.149.
        double r = 0.3 * scale - 0.001;
        // Probe the box corners at two depths below the start position.
        for (double dx : new double[] { -r, r })
            for (double dz : new double[] { -r, r })
                for (double up : new double[] { 0.2, 0.5 }) {
                    // Eight probes in all: four corners, each 0.2 and 0.5 below the start height,
                    // floored to cell coordinates.
                    CellInfo c = w.get(
                            CollisionSnapshot.floor(x0 + dx),
                            CollisionSnapshot.floor(y0 - up),
                            CollisionSnapshot
                                    .floor(z0 + dz));
                    if (c != null && c.has(16))
                        return true;
                }
        return false;
    }
}
