package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

/**
 * Jumps lower, or falls faster, than physics allows.
 *
 * On predictable ticks the larger of the jump shortfall and the downward offset (when not
 * ending on the ground) feeds the advantage; other ticks leave it idle.
 */
public final class LowHopCheck extends AdvantageCheck {

    public LowHopCheck(PlayerData data) {
        super(data, "Movement", "lowhop");
    }

    @Override
    protected double tolerance() {
        // Defaults to 0, so no excess is forgiven by tolerance here.
        return setting("tolerance", 0);
    }

    @Override
    protected double maxAdvantage() {
        return setting("maxAdvantage", 0.3);
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;
        Prediction prediction = data.getPrediction();
        if (prediction == null || !prediction.isPredictable() || data.recentlyDamaged()) {
            // Ticks that cannot be judged go to idle() instead of feeding a value.
            idle();
            return;
        }
        // Whichever is larger: a jump lower than predicted or a fall faster than predicted.
        double deficit = prediction.getJumpDeficit();
        // A move that ends on the ground has no fall excess, so only the jump shortfall counts.
        double fall = prediction.isGroundAtEnd() ? 0 : prediction.getDownwardOffset();
        double excess = Math.max(deficit, fall);
        // On a tie, including both being 0, the tick is labelled a low jump.
        String what = deficit >= fall ? Lang.t("salto basso", "low jump") : Lang.t("caduta forzata", "forced fall");
        feedAdvantage(excess, what + " dY=" + MathUtil.round(update.getDeltaY(), 4)
                + Lang.t(" atteso=", " expected=") + MathUtil.round(prediction.getExpectedDeltaY(), 4));
    }
}
