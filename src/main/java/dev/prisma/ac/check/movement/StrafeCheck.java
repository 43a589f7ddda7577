package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

/**
 * Flags airborne horizontal movement along a heading the prediction cannot
 * produce, by the directional offset beyond the magnitude offset.
 */
public final class StrafeCheck extends AdvantageCheck {

    public StrafeCheck(PlayerData data) {
        super(data, "Movement", "strafe");
    }

    @Override
    protected double tolerance() {
        return setting("tolerance", 0.02);
    }

    @Override
    protected double maxAdvantage() {
        return setting("maxAdvantage", 0.25);
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;
        Prediction p = data.getPrediction();
        if (p == null || !p.isPredictable() || !p.isInAir()
                || p.isPushed() || p.getTicks() != 1 || data.recentlyDamaged()) {
            idle();
            return;
        }
        double directional = p.getDirectionalOffset();
        // Infinite offsets are skipped so they never reach feedAdvantage.
        if (Double.isInfinite(directional)) {
            idle();
            return;
        }
        // Only the part of the directional offset beyond the magnitude
        // offset counts here.
        feedAdvantage(directional - Math.max(0.0, p.getMagnitudeOffset()),
                Lang.t("fuori direzione=", "off-direction=") + MathUtil.round(directional, 4)
                        + " v=" + MathUtil.round(update.getDeltaXZ(), 3));
    }
}
