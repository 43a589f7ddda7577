/*
 * Flags horizontal movement during item use that exceeds what the use allows, and feeds the excess
 * to the advantage logic only after a streak of exceeding ticks. Each tick first refreshes the
 * held timestamps for sprint, Dolphin's Grace, pushers and swim speed. It then probes liquid
 * contact at the starting position and judges the tick against one of three limits: the
 * prediction's allowed-with-item speed, a liquid model built from the previous tick, or a walk or
 * sprint base scaled by the use multiplier. Each tick's speed, limit and contact masks are saved
 * for the next tick's liquid model.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.physics.FluidTouch;
import dev.prisma.ac.prediction.Prediction;
import dev.prisma.ac.prediction.PredictionEngine;
import dev.prisma.ac.util.Clock;

import java.util.function.Consumer;

/**
 * Movimento durante l'uso di un oggetto oltre la velocità che l'uso consente.
 */
public final class NoSlowCheck extends AdvantageCheck {
    /** Per quanto restano validi sprint, Dolphin's Grace, spinte e nuoto visti di recente. */
    private static final long HOLD_MS = 1500L;
    /**
     * Added to the liquid limit when the current or previous around mask has bit 4 set, or when
     * contact is unknown; LAVA_PUSH works the same way for bit 8.
     */
    private static final double WATER_PUSH = 0.014;
    private static final double LAVA_PUSH = 0.007;
    /**
     * Base swim acceleration, and also the floor for heldSwimSpeed.
     */
    private static final double FLUID_SPEED = 0.02;
    private static final double LIQUID_EPS = 0.001;
    /**
     * Box heights, multiplied by the scale, for the two probes: the low box gives inside and the
     * standing box gives around.
     */
    private static final double LOW_HEIGHT = 0.6;
    private static final double STANDING_HEIGHT = 1.8;
    /**
     * Far-past time meaning never seen, so every HOLD_MS window test fails until the event really
     * happens.
     */
    private static final long NEVER = -4611686018427387904L;
    /** Se impostato, riceve {velocità, massimo, eccesso} nei tick giudicati in un liquido. */
    public static volatile Consumer<double[]> testEvents;
    /**
     * Consecutive judged ticks over the limit; any skipped or non-exceeding tick resets it.
     */
    private int streak;
    private boolean havePrevious;
    private double previousSpeed;
    /**
     * Liquid limit of the last tick, or infinity when that tick was not judged in a liquid, so the
     * carried speed is then uncapped.
     */
    private double previousLimit = Double.POSITIVE_INFINITY;
    private double liquidLimit = Double.POSITIVE_INFINITY;
    /**
     * Contact masks of the previous tick, -1 when unknown.
     */
    private int previousInside = -1;
    private int previousAround = -1;
    private long sprintSeenAt = NEVER;
    private long dolphinSeenAt = NEVER;
    private long pushersSeenAt = NEVER;
    private double heldSwimSpeed = FLUID_SPEED;
    private long heldSwimSpeedAt = NEVER;

    public NoSlowCheck(PlayerData data) {
        super(data, "Movement", "noslow");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) {
            // Drops the previous tick so that a stale speed is not carried into the liquid model
            // after the check is re-enabled.
            havePrevious = false;
            return;
        }

        MovementContext context = data.getContext();
        long now = Clock.millis();
        // Refreshed before judging so that a sprint or pusher seen on this tick already counts.
        holdLiquidLimits(context, now);
        // contatto con i liquidi nella posizione di partenza; -1 se sconosciuto
        int inside = -1;
        int around = -1;
        // Probes only while an item is in use and the client is not Bedrock; otherwise both masks
        // stay -1 and the liquid branch cannot run.
        if (context.usingItem && !data.isBedrockClient()) {
            double scale = context.attributesKnown ? context.attrScale : 1.0;
            double width = 0.6F * (float) scale;
            // Contact is tested where the move started, found by subtracting the delta from the
            // new position.
            double x = update.getX() - update.getDeltaX();
            double y = update.getY() - update.getDeltaY();
            double z = update.getZ() - update.getDeltaZ();
            int protocol = data.getClientProtocol();
            inside = FluidTouch.at(data.getCollisionSnapshot(), now, x, y, z, width, LOW_HEIGHT * scale, protocol, false);
            around = FluidTouch.at(data.getCollisionSnapshot(), now, x, y, z, width, STANDING_HEIGHT * scale, protocol, true);
        }
        // Reset so the limit saved below stays infinite unless the liquid branch sets it on this
        // tick.
        liquidLimit = Double.POSITIVE_INFINITY;
        judge(update, context, now, inside, around);
        // The previous tick counts as reliable only for a single-tick move with no recent
        // teleport.
        havePrevious = update.getTicks() == 1 && !data.recentlyTeleported();
        previousSpeed = update.getDeltaXZ();
        previousLimit = liquidLimit;
        previousInside = inside;
        previousAround = around;
    }

    private void judge(MovementUpdate update, MovementContext context, long now, int inside, int around) {
        boolean judge = context.usingItem
                && !data.isInVehicle()
                && !data.isGliding()
                && !data.canFlyLegitimately()
                && !context.riptiding
                && !data.inRiptideWindow()
                && !data.recentlyTeleported()
                && !data.recentlyDamaged();
        if (!judge) {
            streak = 0;
            idle();
            return;
        }

        double allowed;
        String where = "";
        Prediction prediction = data.getPrediction();
        // The order matters: an exact-engine explanation wins, then a predictable prediction, and
        // the liquid and base models run only when neither applies.
        if (prediction != null && prediction.isExplainedByExactEngine()) {
            // il motore esatto spiega già questo tick
            streak = 0;
            idle();
            return;
        } else if (prediction != null && prediction.isPredictable()) {
            allowed = prediction.getAllowedWithItem();
        } else if (inside > 0) {
            // nei liquidi si giudica solo con un tick precedente affidabile e senza spinte recenti
            if (!havePrevious || update.getTicks() != 1 || data.recentlyPushed() || now - pushersSeenAt <= HOLD_MS) {
                streak = 0;
                idle();
                return;
            }
            allowed = liquidMax(context, now, inside, around);
            // Saved as previousLimit, which caps the speed carried into the next tick.
            liquidLimit = allowed;
            where = " " + Lang.t("(in un liquido)", "(in a liquid)");
        } else {
            double base = context.sprinting
                    ? setting("sprintSpeed", 0.28)
                    : setting("walkSpeed", 0.22);
            if (context.speedAmplifier > 0) {
                base *= 1.0 + 0.2 * context.speedAmplifier;
            }
            allowed = base
                    * Math.min(1.0, useMultiplier(context) * Math.sqrt(2.0))
                    * (update.isOnGround() ? 1.0 : setting("airMultiplier", 1.35));
        }

        double excess = update.getDeltaXZ() - allowed;
        // Read once into a local because the field is volatile; events fire only on ticks judged
        // in a liquid.
        Consumer<double[]> events = testEvents;
        if (events != null && liquidLimit != Double.POSITIVE_INFINITY) {
            events.accept(new double[]{update.getDeltaXZ(), allowed, excess});
        }
        if (excess <= 0) {
            streak = 0;
            idle();
            return;
        }

        // un solo tick oltre il limite non basta: serve una serie
        streak++;
        // With the default of 4, the first flag comes on the fourth consecutive exceeding tick and
        // then on every further one.
        if (streak < (int) setting("minStreak", 4)) {
            return;
        }

        feedAdvantage(excess,
                "v=" + MathUtil.round(update.getDeltaXZ(), 3) + " max=" + MathUtil.round(allowed, 3) + where);
    }

    private double useMultiplier(MovementContext context) {
        // The setting is scaled up only when the item's maximum use speed is above 0.2; at or
        // below 0.2 it is used as is.
        return setting("useMultiplier", 0.2) * Math.max(1.0, PredictionEngine.maxUseSpeed(context) / 0.2);
    }

    /**
     * Massimo orizzontale in un liquido: velocità del tick precedente con attrito,
     * più spinta delle correnti e accelerazione di nuoto durante l'uso.
     */
    private double liquidMax(MovementContext context, long now, int inside, int around) {
        boolean sprint = now - sprintSeenAt <= HOLD_MS;
        boolean dolphin = now - dolphinSeenAt <= HOLD_MS;
        // Dolphin's Grace outranks sprint, and each is honoured for HOLD_MS after it was last
        // seen.
        double waterFriction = dolphin ? 0.96 : sprint ? 0.9 : 0.8;
        double friction;
        // Bit 1 in the previous inside mask selects water friction; an inside mask of exactly 2
        // with a non-zero even around mask selects 0.5; otherwise air drag applies, never below
        // the water friction.
        if (previousInside > 0 && (previousInside & 1) != 0) {
            friction = waterFriction;
        } else if (previousInside == 2 && previousAround > 0 && (previousAround & 1) == 0) {
            friction = 0.5;
        } else {
            double air = 1.0 - 0.08999999999999997 * Math.max(0.0, context.attrAirDragModMin);
            friction = Math.max(Math.min(1.0, air), waterFriction);
        }
        // Pushes from either tick's surroundings count; unknown masks (-1) are dropped here, but
        // they add both pushes in the tests below.
        int touched = (around > 0 ? around : 0) | (previousAround > 0 ? previousAround : 0);
        double push = 0.0;
        if (around < 0 || (touched & 4) != 0) {
            push += WATER_PUSH;
        }
        if (around < 0 || (touched & 8) != 0) {
            push += LAVA_PUSH;
        }
        double input = Math.min(1.0, 0.98 * Math.sqrt(2.0) * useMultiplier(context));
        boolean water = around < 0 || ((around | inside) & 1) != 0;
        double speed = water ? Math.max(FLUID_SPEED, heldSwimSpeed) : FLUID_SPEED;
        double carry = Math.min(previousSpeed, previousLimit);
        // Example: friction 0.8, previous speed 0.1 capped at a previous limit of 0.08, no push,
        // swim 0.02 and input ≈ 0.277 give 0.064 + 0.0055 + 0.001 ≈ 0.071.
        return friction * carry + push + speed * input + LIQUID_EPS;
    }

    /** Ricorda per HOLD_MS sprint, Dolphin's Grace, spinte vicine e la velocità di nuoto più alta. */
    private void holdLiquidLimits(MovementContext context, long now) {
        if (context.sprinting) {
            sprintSeenAt = now;
        }
        if (context.dolphinsGrace) {
            dolphinSeenAt = now;
        }
        if (context.nearbyPushers + context.nearbyHardColliders > 0) {
            pushersSeenAt = now;
        }
        double attr = context.attributesKnown ? context.attrSpeed
                : 0.1 * (1.0 + 0.2 * Math.max(0, context.speedAmplifier));
        // Takes the larger of the water-efficiency attribute and a third of Depth Strider, then
        // clamps it to [0, 1].
        double efficiency = Math.max(context.attrWaterEffMax, context.depthStrider / 3.0);
        efficiency = Math.max(0.0, Math.min(1.0, efficiency));
        boolean sprint = now - sprintSeenAt <= HOLD_MS;
        // Example: speed 0.1 and efficiency 1 give 0.02 + 0.08 = 0.1, or 0.02 + 0.11 = 0.13 with a
        // recent sprint; efficiency 0 leaves 0.02.
        double swim = FLUID_SPEED + Math.max(0.0, attr * (sprint ? 1.3 : 1.0) - FLUID_SPEED) * efficiency;
        // A higher value replaces the held one at once; a lower one does so only once the held
        // value is older than HOLD_MS.
        if (swim >= heldSwimSpeed || now - heldSwimSpeedAt > HOLD_MS) {
            heldSwimSpeed = swim;
            heldSwimSpeedAt = now;
        }
    }
}
