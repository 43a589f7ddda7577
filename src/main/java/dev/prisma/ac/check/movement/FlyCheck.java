/*
 * Feeds the prediction's vertical offset to the shared advantage logic on each movement, using its
 * own decay, maxAdvantage and maxBuffer settings; a recent hit or an unpredictable step calls idle
 * instead.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

public final class FlyCheck extends AdvantageCheck {

    public FlyCheck(final PlayerData data) {
        super(data, "Movement", "fly");
    }

    @Override
    protected double decay() {
        return this.setting("decay", 0.02);
    }

    @Override
    protected double maxAdvantage() {
        return this.setting("maxAdvantage", 0.60);
    }

    @Override
    protected double maxBuffer() {
        return this.setting("maxBuffer", 6.0);
    }

    @Override
    public void onMovement(final MovementUpdate update) {
        if (!this.isEnabled()) {
            return;
        }
        final Prediction prediction = this.data.getPrediction();

        if (this.data.recentlyDamaged()) { // gate: a hit comes with an unmodelable vertical boost
            this.idle();
            return;
        }

        // An absent or unpredictable prediction gives no offset to judge.
        if (prediction == null || !prediction.isPredictable()) {
            this.idle();
            return;
        }

        this.feedAdvantage(prediction.getVerticalOffset(),
                "dY=" + MathUtil.round(update.getDeltaY(), 4) + " max=" + MathUtil.round(prediction.getMaxUp(), 4));
    }
}
