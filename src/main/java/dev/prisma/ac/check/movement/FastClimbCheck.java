/*
 * Compares each upward movement on, or recently on, a climbable block with the prediction's climb
 * limit and passes the excess to feedAdvantage; exempt states and descents call idle instead.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

/**
 * Climbing faster than the predicted maximum upward speed on a climbable block.
 */
public final class FastClimbCheck extends AdvantageCheck {

    public FastClimbCheck(final PlayerData data) {
        super(data, "Movement", "fastclimb");
    }

    @Override
    protected double tolerance() {
        return this.setting("tolerance", 0.005);
    }

    @Override
    protected double maxAdvantage() {
        return this.setting("maxAdvantage", 0.3);
    }

    @Override
    public void onMovement(final MovementUpdate update) {
        if (!this.isEnabled()) {
            return;
        }
        final Prediction prediction = this.data.getPrediction();
        // The Levitation window is at least 500 ms and grows to ping plus 300 ms, e.g. ping 400
        // gives 700 ms.
        if (prediction == null || Double.isNaN(prediction.getClimbMaxUp())
                || !this.data.getContext().onClimbableNowOrRecently()
                || this.data.isInVehicle() || this.data.canFlyLegitimately() || this.data.isGliding()
                || this.data.recentlyTeleported() || this.data.recentlyDamaged()
                || this.data.getContext().creative || this.data.isInLiquid()
                || this.data.getContext().inWaterNowOrRecently()
                // A bubble column pushes upward legitimately.
                || MovementContext.recent(this.data.getContext().lastBubbleAt, 500)
                // Same for Levitation.
                || MovementContext.recent(this.data.getContext().lastLevitationAt,
                Math.max(500L, this.data.getTransactionPing() + 300L))) {
            this.idle();
            return;
        }
        final double deltaY = update.getDeltaY();
        if (deltaY <= 0.0) {
            this.idle(); // descending
            return;
        }
        // Per-tick limit times the update's tick count, e.g. 0.2 * 2 = 0.4, so a dY of 0.45 feeds
        // 0.05.
        final double max = prediction.getClimbMaxUp() * prediction.getTicks();
        this.feedAdvantage(deltaY - max, "dY=" + MathUtil.round(deltaY, 4) + " max=" + MathUtil.round(max, 4));
    }
}
