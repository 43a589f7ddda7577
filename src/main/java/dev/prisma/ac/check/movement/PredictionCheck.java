/*
 * Feeds the prediction's offset into the advantage logic on each predictable tick, with a debug
 * text of the actual and allowed movement; ticks with a missing or unpredictable prediction call
 * idle instead.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

/**
 * Confronta il movimento reale con quello consentito dalla {@link Prediction}.
 * Lo scarto oltre la tolleranza alimenta il vantaggio.
 */
public final class PredictionCheck extends AdvantageCheck {

    public PredictionCheck(PlayerData data) {
        super(data, "Movement", "prediction");
    }

    @Override
    protected double tolerance() {
        // Overrides the parent's tolerance with a configurable default of 0.008.
        return setting("tolerance", 0.008);
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        Prediction prediction = data.getPrediction();
        if (prediction == null || !prediction.isPredictable()) {
            idle();
            return;
        }
        feedAdvantage(prediction.getOffset(),
                "reale=" + MathUtil.round(prediction.getActual(), 4)
                        + Lang.t(" consentito=", " allowed=") + MathUtil.round(prediction.getAllowed(), 4));
    }
}
