package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

/**
 * Checks the boat against an airborne model. Tolerance is 0.0, so any positive excess adds to the
 * advantage.
 */
public final class BoatFlyCheck extends AdvantageCheck {

    private static final double BOAT_GRAVITY = 0.04;
    private static final double AIR_INV_FRICTION = 0.9;
    private static final double PADDLE = 0.04;
    // Eccesso massimo contato per un singolo tick.
    private static final double MAX_TICK_EXCESS = 0.1;

    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean hasSample;
    private double lastDeltaY;
    private double lastDeltaH;

    public BoatFlyCheck(PlayerData data) {
        super(data, "Movement", "boatfly");
    }

    @Override
    protected double tolerance() {
        return setting("tolerance", 0.0);
    }

    @Override
    protected double decay() {
        return setting("decay", 0.02);
    }

    public void onVehicleMove(double x, double y, double z) {
        if (!isEnabled()) {
            return;
        }
        MovementContext context = data.getContext();
        long now = Clock.millis();
        // Fuori dalla barca, dopo un teletrasporto, appena montati o dopo una
        // correzione o spinta del server i delta non si giudicano.
        if (!context.inBoat || data.recentlyTeleported()
                || now - context.vehicleMountedAt < 1000
                || now - context.vehicleCorrectedAt < 1000
                || now - context.vehiclePushedAt < 1500) {
            // Drops the baseline, so the next accepted move only stores a new one.
            hasSample = false;
            resetAdvantage();
            return;
        }
        if (!hasSample) {
            // A new baseline has zero deltas, so the next tick allows at most dY -0.04 and a
            // horizontal speed of 0.04.
            store(x, y, z, 0.0, 0.0);
            hasSample = true;
            return;
        }

        double deltaY = y - lastY;
        double deltaH = Math.hypot(x - lastX, z - lastZ);

        // Barca appoggiata, in acqua o su un rimbalzo recente: il modello in
        // aria non vale, il vantaggio cala senza accusare.
        boolean supported = now - context.vehicleSupportedAt < 250
                || now - context.vehicleWaterAt < 500
                || now - context.vehicleBounceAt < 1500;
        if (supported) {
            // Supported ticks still store the real deltas, so the air model starts from actual
            // motion once support ends.
            store(x, y, z, deltaY, deltaH);
            feedAdvantage(0.0, "");
            return;
        }

        // Limite superiore: gravita' sulla verticale, attrito in aria piu'
        // la spinta della pagaia in orizzontale.
        double maxDeltaY = lastDeltaY - BOAT_GRAVITY;
        double maxDeltaH = lastDeltaH * AIR_INV_FRICTION + PADDLE;

        // Eccesso per asse: vale il maggiore tra quello verticale (barca che
        // non cade) e quello orizzontale (barca che accelera in aria).
        double excessY = deltaY - maxDeltaY - setting("verticalTolerance", 0.005);
        double excessH = deltaH - maxDeltaH - setting("horizontalTolerance", 0.01);
        // The cap means passing 0.5 of advantage takes more than four ticks, even at the maximum.
        double excess = Math.min(MAX_TICK_EXCESS, Math.max(excessY, excessH));
        // On a tie the vertical label is used.
        String flavor = excessY >= excessH ? Lang.t("barca che non cade", "boat not falling")
                : Lang.t("barca che accelera in aria", "boat accelerating in the air");
        store(x, y, z, deltaY, deltaH);
        feedAdvantage(excess, flavor + " dY=" + MathUtil.round(deltaY, 4)
                + Lang.t(" massimo=", " max=") + MathUtil.round(maxDeltaY, 4)
                + " v=" + MathUtil.round(deltaH, 3));
    }

    private void store(double x, double y, double z, double deltaY, double deltaH) {
        lastX = x;
        lastY = y;
        lastZ = z;
        lastDeltaY = deltaY;
        lastDeltaH = deltaH;
    }
}
