package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.function.Consumer;

/**
 * Aim assist: flags when the same-tick response of the aim to the target,
 * minus a margin, stands out from its noise by at least minZ.
 */
public final class AimAssistCheck extends Check {

    public AimAssistCheck(PlayerData data) {
        super(data, "Combat", "assist");
    }

    double memory() {
        // Clamped to [0.5, 0.99] whatever the setting holds.
        return Math.max(0.5, Math.min(0.99, setting("memory", 0.95)));
    }

    private int blocks;

    /** An eligible movement block: its yaw, the same-tick response and its noise. */
    void onBlock(double dYaw, double responseYaw, double noise) {
        if (!isEnabled() || Double.isNaN(responseYaw) || Double.isInfinite(responseYaw)) return;
        // This rejects zero, negative and NaN noise, so the division below never divides by zero.
        if (!(noise > 0)) return;
        blocks++;
        Consumer<double[]> tb = testBlocks;
        if (tb != null) tb.accept(new double[]{blocks, dYaw, responseYaw, noise});
        // Counting happens before this gate, so the first minBlocks-1 eligible blocks only warm
        // up. The cast truncates, so 6.9 means 6.
        if (blocks < (int) setting("minBlocks", 6.0)) return;
        // For example, response 0.62, margin 0.12 and noise 0.2 give z = 2.5, which meets the
        // default minZ.
        double z = (responseYaw - setting("margin", 0.12)) / noise;
        data.debug("&7assist: same-tick response " + MathUtil.round(responseYaw, 2)
                + " +- " + MathUtil.round(noise, 2) + " (block " + MathUtil.round(dYaw, 2)
                + "), z over the margin " + MathUtil.round(z, 1));
        if (z >= setting("minZ", 2.5)) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0), Lang.t("la mira segue il bersaglio nello stesso tick: ", "the aim follows the target in the same tick: ") + MathUtil.round(responseYaw, 2)
                    + " +- " + MathUtil.round(noise, 2) + " (z " + MathUtil.round(z, 1) + ")");
        } else {
            decreaseBuffer(setting("decay", 0.5));
        }
    }

    void reset() {
        // Only the block count restarts. The buffer is left as it is.
        blocks = 0;
    }

    /** testBlocks: {blocks, dYaw, responseYaw, noise}, test-only. */
    public static volatile Consumer<double[]> testBlocks;
}
