/*
 * Turns per-tick movement excess into an advantage total; when that total passes a configurable
 * ceiling, it is cleared and turned into a buffer increase that carries a report. Ticks within
 * tolerance drain both the advantage and the buffer. Subclasses call feedAdvantage once per judged
 * tick and idle on ticks they do not judge. They can override the setting getters to change the
 * defaults.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

public abstract class AdvantageCheck extends Check {

    private double advantage;

    protected AdvantageCheck(PlayerData data, String category, String name) {
        super(data, category, name);
    }

    protected double tolerance() {
        return setting("tolerance", 0.01);
    }

    protected double decay() {
        return setting("decay", 0.01);
    }

    protected double maxAdvantage() {
        return setting("maxAdvantage", 0.5);
    }

    protected double maxBuffer() {
        return setting("maxBuffer", 4.0);
    }

    protected double bufferDecay() {
        return setting("bufferDecay", 0.01);
    }

    protected void feedAdvantage(double excess, String details) {
        if (silencedByRiptide()) {
            idle();
            return;
        }
        Prediction prediction = data.getPrediction();
        // When the exact engine confirms the prediction, excess is forced to zero, so with a
        // non-negative tolerance the tick takes the decay branch.
        if (prediction != null && prediction.isConfirmedByExactEngine()) {
            excess = 0.0;
        }
        // With tolerance 0.01, an excess of 0.03 adds 0.03, while 0.005 subtracts decay from the
        // advantage (floored at 0) and drains the buffer.
        if (excess > tolerance()) {
            advantage += excess;
        } else {
            advantage = Math.max(0.0, advantage - decay());
            decreaseBuffer(bufferDecay());
        }

        // With defaults, 0.48 plus a 0.05 tick gives 0.53 > 0.5. The total is captured for the
        // report before being cleared, so the next flag needs a fresh build-up.
        if (advantage > maxAdvantage()) {
            double advantageReached = advantage;
            advantage = 0.0;
            increaseBuffer(2.0, maxBuffer(), "vantaggio="
                    + MathUtil.round(advantageReached, 3) + Lang.t(" blocchi ", " blocks ") + details);
        }
    }

    protected void resetAdvantage() {
        advantage = 0.0;
    }

    /**
     * Unlike resetAdvantage, also drains the buffer as a clean tick would.
     */
    protected void idle() {
        advantage = 0.0;
        decreaseBuffer(bufferDecay());
    }

    protected double getAdvantage() {
        return advantage;
    }
}
