/*
 * Flags sprinting a legitimate client could not produce, through three signals. A sprint-start
 * packet sent while blind, outside creative and legitimate flight, adds buffer at once. On each
 * movement tick past the exemptions, hungerStreak counts consecutive fast ticks at food level 6 or
 * below after a grace window, and omniStreak counts fast predictable ground ticks without forward
 * input. Each streak adds buffer when it reaches minStreak and then restarts, and any exemption
 * resets both.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.util.Clock;

public final class SprintCheck extends Check {

    /**
     * Consecutive ticks matching check C; reset on any non-matching tick.
     */
    private int omniStreak;
    private int hungerStreak;

    public SprintCheck(PlayerData data) {
        super(data, "Movement", "sprint");
    }

    /** Sprinting with blindness never starts legitimately. */
    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (!isEnabled() || signal.getType() != PacketSignal.Type.SPRINT_STATE || signal.getValue() != 1) {
            return;
        }
        MovementContext c = data.getContext();
        if (c.blind && !c.creative && !data.canFlyLegitimately()) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0), Lang.t("B: inizia lo sprint con Cecita'", "B: starts sprinting with Blindness"));
        }
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            return;
        }
        MovementContext c = data.getContext();

        boolean sprinting = c.packetSprinting && c.sprinting;
        if (!sprinting || c.creative || data.canFlyLegitimately()
                || data.isInVehicle() || data.isGliding() || data.isGlidingPacket()
                || c.inWaterNowOrRecently() || data.recentlyTeleported()) {
            omniStreak = 0;
            hungerStreak = 0;
            decreaseBuffer(setting("reward", 0.01));
            return;
        }

        // ---- A: sprinting below the hunger threshold ----
        long grace = (long) Math.max(0, data.getTransactionPing()) + (long) setting("hungerGraceMs", 1000.0);
        // A zero lowFoodSince never passes, so A only counts once a low-food start time is
        // recorded.
        if (c.lowFoodSince != 0L && Clock.millis() - c.lowFoodSince > grace && c.foodLevel <= 6
                && update.getDeltaXZ() > 0.1) {
            hungerStreak++;
            // With the default minStreak of 5, the fifth consecutive tick adds buffer and the
            // count restarts, so another flag needs five more ticks.
            if (hungerStreak >= (int) setting("minStreak", 5.0)) {
                hungerStreak = 0;
                increaseBuffer(1.0, setting("maxBuffer", 2.0),
                        Lang.t("A: sprint con fame=", "A: sprint with food level=") + c.foodLevel);
            }
        } else {
            hungerStreak = 0;
        }

        // ---- C: sprinting while not pressing the forward key ----
        Prediction pred = data.getPrediction();
        // A null prediction makes onGround false, and the short-circuit then keeps
        // pred.isPredictable() below from running on null.
        boolean onGround = pred != null && pred.isGroundAtStart() && pred.isGroundAtEnd();
        if (c.inputKnown && onGround
                && update.getDeltaXZ() > setting("omniMinSpeed", 0.2)
                && c.inputForward <= 0.0F && pred.isPredictable() && !pred.isPushed()) {
            omniStreak++;
            if (omniStreak >= (int) setting("minStreak", 5.0)) {
                omniStreak = 0;
                increaseBuffer(1.0, setting("maxBuffer", 2.0),
                        Lang.t("C: sprint senza tasto avanti (v=", "C: sprint without the forward key (v=")
                        + MathUtil.round(update.getDeltaXZ(), 3) + ")");
            }
        } else {
            // Unlike A, a non-matching tick for C also earns the buffer reward.
            omniStreak = 0;
            decreaseBuffer(setting("reward", 0.01));
        }
    }
}
