package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;

/**
 * Jumps farther than the game allows.
 *
 * Check A looks at the first tick of a jump and flags a horizontal boost beyond the prediction.
 * Check B looks at the landing of a jump and flags a distance that exceeds the physics by more
 * than the allowed margin; clean landings lower the buffer. Recent damage skips both.
 */
public final class LongJumpCheck extends Check {

    public LongJumpCheck(PlayerData data) {
        super(data, "Movement", "longjump");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;
        Prediction p = data.getPrediction();
        // Recent damage skips both A and B, so a knockback jump neither flags nor rewards.
        if (p == null || data.recentlyDamaged()) return;

        // Check A: extra push on the first tick of a jump.
        if (p.isJumpTick() && p.isPredictable() && !p.isConfirmedByExactEngine()
                && !p.isPushed() && p.getTicks() == 1) {
            // A only looks at predictable first ticks that the exact engine did not confirm and
            // that were not pushed. The prediction offset is taken as the boost.
            double boost = p.getOffset();
            if (boost > setting("boostTolerance", 0.08)) {
                increaseBuffer(1.0, setting("maxBuffer", 1.5),
                        Lang.t("A: spinta al salto +", "A: jump boost +") + MathUtil.round(boost, 3)
                                + Lang.t(" blocchi (v=", " blocks (v=") + MathUtil.round(update.getDeltaXZ(), 3) + ")");
                // Returning here keeps a tick that flagged A from also being judged or rewarded by
                // B.
                return;
            }
        }

        // Check B: judged once, at the landing.
        if (!p.hasLanded() || !p.isLandedJumped()) return;
        // A tainted landing neither flags nor lowers the buffer.
        if (p.isLandedTainted()) return;

        double excess = p.getLandedExcess();
        // Example: a landing 0.40 beyond physics flags at the default 0.35, while 0.30 earns the
        // 0.2 reward.
        if (excess > setting("maxExcess", 0.35)) {
            increaseBuffer(1.0, setting("maxBuffer", 1.5),
                    Lang.t("B: salto di ", "B: jump of ") + MathUtil.round(p.getLandedDistance(), 2)
                            + Lang.t(" blocchi in ", " blocks in ") + p.getLandedTicks()
                            + Lang.t(" tick, ", " ticks, ") + MathUtil.round(excess, 3)
                            + Lang.t(" oltre la fisica", " beyond physics"));
        } else {
            decreaseBuffer(setting("reward", 0.2));
        }
    }
}
