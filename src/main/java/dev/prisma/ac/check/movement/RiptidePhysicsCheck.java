/*
 * Scores Riptide trident ticks against the exact engine's last result. Offsets over the tolerance
 * build up an advantage that decays on clean or skipped ticks. Crossing the advantage or immediate
 * threshold raises the buffer, with extra weight on the launch tick, writes a trace and resets the
 * advantage.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.PhysicsTrace;
import dev.prisma.ac.physics.ExactEngine;

import java.util.Locale;

/**
 * Come PhysicsCheck, ma solo per i tick del tridente con Riptide.
 */
public final class RiptidePhysicsCheck extends Check {

    private double advantage;

    public RiptidePhysicsCheck(PlayerData data) {
        super(data, "Movement", "riptidephysics");
    }

    /** Vero se il modello del tridente è attivo. */
    public boolean modelOn() {
        // Reports only whether the check is enabled.
        return isEnabled();
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;

        ExactEngine.Result r = data.getExactEngine().getLast();
        boolean pushWindow = setting("ignoreAfterDamage", 1) >= 0.5 && !data.getPendingVelocities().active().isEmpty();
        // The reverse of PhysicsCheck's filter: only riptide ticks are judged here, so the two
        // checks never judge the same tick.
        if (r == null || !r.judged || !r.riptide || pushWindow) {
            // tick non giudicato: il vantaggio e il buffer calano
            advantage *= decay();
            decreaseBuffer(setting("reward", 0.01));
            return;
        }

        double tolerance = setting("tolerance", 0.003);

        // With the default shorterWeight of 0, falling short along the predicted direction, up to
        // the predicted length, does not count; only overshoot, sideways and vertical error do.
        double counted = PhysicsCheck.countedOffset(r, setting("shorterWeight", 0.0));
        if (counted <= tolerance) {
            advantage = Math.max(0, advantage * decay() - setting("advantageDecay", 0.002));
            decreaseBuffer(setting("reward", 0.01));
        } else {
            // Example: a tolerance of 0.003 and a counted offset of 0.05 add 0.047, with the total
            // capped by maxCeiling.
            advantage = Math.min(advantage + (counted - tolerance),setting("maxCeiling", 4.0));
            String what = r.horizontal >= Math.abs(r.vertical) ? Lang.t("orizzontale", "horizontal")
                    : r.vertical > 0 ? Lang.t("salita", "rise") : Lang.t("discesa", "descent");
            String info = Lang.t("tridente ", "trident ")
                    + "scarto=" + String.format(Locale.ROOT, "%.4f", r.offset)
                    + (counted < r.offset - 0.0001
                            ? Lang.t(" contato=", " counted=") + String.format(Locale.ROOT, "%.4f", counted) : "")
                    + " (" + what + Lang.t(") vantaggio=", ") advantage=") + String.format(Locale.ROOT, "%.3f", advantage)
                    + " " + r.variant + (r.riptideLaunch ? Lang.t(" (lancio)", " (launch)") : "");
            if (advantage >= setting("maxAdvantage", 0.3) || counted >= setting("immediate", 0.5)) {
                // il tick del lancio pesa di più
                double weight = r.riptideLaunch ? setting("launchWeight", 3.0) : 1.0;
                increaseBuffer(weight, setting("maxBuffer", 2.0), info);
                if (setting("trace", 1) >= 0.5) PhysicsTrace.write(data, info);
                // Reset after flagging so the next flag needs a fresh build-up.
                advantage = 0;
            } else {
                data.debug("&7riptidephysics " + info);
            }
        }
    }

    private double decay() {
        // Clamped to [0, 1] so decaying can neither grow the advantage nor flip its sign.
        return Math.max(0, Math.min(1, setting("decay", 0.98)));
    }
}
