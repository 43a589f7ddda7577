/*
 * Gated on a predictable airborne step that the exact engine did not confirm, outside every exempt
 * state, it reads the prediction's downward offset and ignores any below minOffset. Each kept
 * offset overwrites the oldest of eight slots with its time and weight. The weights still inside
 * the span are summed, and reaching minEvents fails the check and clears the timestamps.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.util.Clock;

import java.util.Arrays;

/**
 * Falling faster than the predicted physics allow. Each offending movement is
 * recorded in a rolling event window; the check fails once the weighted events
 * within the configured time span reach the threshold.
 */
public final class FastFallCheck extends Check {

    /** Event timestamps; zero marks a free slot. */
    private final long[] events = new long[8];

    /** Weight of each slot; big offsets count twice. */
    private final int[] weights = new int[8];
    /**
     * Next slot to overwrite, wrapping after the eighth.
     */
    private int index;

    public FastFallCheck(final PlayerData data) {
        super(data, "Movement", "fastfall");
    }

    @Override
    public void onMovement(final MovementUpdate update) {
        if (!this.isEnabled()) {
            return;
        }
        final Prediction prediction = this.data.getPrediction();
        final MovementContext c = this.data.getContext();
        if (prediction == null || !prediction.isPredictable()
                || prediction.isConfirmedByExactEngine()
                || prediction.isGroundAtEnd() // a grounding step is not a drop
                || this.data.recentlyDamaged() || this.data.recentlyTeleported()
                || this.data.isInVehicle() || this.data.canFlyLegitimately()
                || this.data.isGliding() || this.data.isGlidingPacket()
                || c.creative || c.onClimbableNowOrRecently()
                || c.inWaterNowOrRecently() || this.data.isInLiquid()) {
            return;
        }
        final double offset = prediction.getDownwardOffset();
        if (offset < this.setting("minOffset", 0.25)) {
            return;
        }
        final long now = Clock.millis();
        // E.g. with the defaults an offset of 0.9 weighs 2 and 0.3 weighs 1.
        final int weight = offset >= this.setting("bigOffset", 0.8) ? 2 : 1;
        this.events[this.index] = now;
        this.weights[this.index] = weight;
        this.index = (this.index + 1) % this.events.length;
        // Default 300000 ms, reported as 300 s in the message.
        final long span = (long) this.setting("spanMs", 300000.0);
        int score = 0;
        for (int i = 0; i < this.events.length; i++) {
            // Slots never used or cleared hold zero and are skipped, so stale weights in them do
            // not count.
            if (this.events[i] != 0 && now - this.events[i] <= span) {
                score += this.weights[i];
            }
        }
        this.data.debug(Lang.t("&7fastfall: discesa oltre la fisica di ", "&7fastfall: descent beyond physics by ")
                + MathUtil.round(offset, 3) + Lang.t(" (peso ", " (weight ") + weight
                + Lang.t(", totale ", ", total ") + score + ")");
        // E.g. weights 2, 1 and 1 inside the span give 4 and fail with the default.
        if (score >= (int) this.setting("minEvents", 4.0)) {
            // Only timestamps are cleared; index keeps rotating from where it was.
            Arrays.fill(this.events, 0L);
            this.fail(Lang.t("caduta piu' veloce della gravita': ",
                    "fall faster than gravity: ") + score
                    + Lang.t(" punti di salto di velocita' in ",
                    " velocity-jump points in ") + span / 1000L
                    + Lang.t(" s (ultimo: ", " s (last: ")
                    + MathUtil.round(offset, 2)
                    + Lang.t(" blocchi oltre il limite)", " blocks over the limit)"));
        }
    }
}
