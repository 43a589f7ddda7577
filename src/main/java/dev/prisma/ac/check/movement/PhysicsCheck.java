package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.PhysicsTrace;
import dev.prisma.ac.mitigation.Mitigation;
import dev.prisma.ac.physics.ExactEngine;

import java.util.Locale;

/**
 * Confronta ogni movimento con la simulazione esatta (ExactEngine). Lo scarto
 * oltre la tolleranza si accumula come vantaggio; oltre la soglia si segnala.
 */
public final class PhysicsCheck extends Check {

    /**
     * The excess over tolerance, accumulated and capped at maxCeiling.
     */
    private double advantage;

    public PhysicsCheck(PlayerData data) {
        super(data, "Movement", "physics");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;

        ExactEngine.Result r = data.getExactEngine().getLast();
        // con spinte in attesa il tick non si giudica
        boolean pushWindow = setting("ignoreAfterDamage", 1) >= 0.5 && !data.getPendingVelocities().active().isEmpty();
        // Riptide ticks are left to RiptidePhysicsCheck.
        if (r == null || !r.judged || r.riptide || pushWindow) {
            // tick non giudicato: il vantaggio e il buffer calano
            advantage *= decay();
            decreaseBuffer(setting("reward", 0.01));
            return;
        }

        double tolerance = setting("tolerance", 0.003);

        double counted = countedOffset(r, setting("shorterWeight", 0.0));
        if (counted <= tolerance) {
            // Multiplied by decay, then reduced by a fixed step, floored at 0. Example: 0.1
            // becomes 0.098 - 0.002 = 0.096.
            advantage = Math.max(0, advantage * decay() - setting("advantageDecay", 0.002));
            decreaseBuffer(setting("reward", 0.01));
        } else {
            // Runs on every tick over tolerance, before any threshold is met.
            Mitigation.impossibleMove(data, this::setting, counted, "physics", false);
            // lo scarto oltre la tolleranza si accumula, fino a un tetto
            advantage = Math.min(advantage + (counted - tolerance),
                    setting("maxCeiling", 4.0));
            String what = r.horizontal >= Math.abs(r.vertical) ? Lang.t("orizzontale", "horizontal")
                    : r.vertical > 0 ? Lang.t("salita", "rise") : Lang.t("discesa", "descent");
            String info = "scarto=" + String.format(Locale.ROOT, "%.4f", r.offset)
                    + (counted < r.offset - 0.0001
                            ? Lang.t(" contato=", " counted=") + String.format(Locale.ROOT, "%.4f", counted) : "")
                    + " (" + what + Lang.t(") vantaggio=", ") advantage=") + String.format(Locale.ROOT, "%.3f", advantage)
                    + (r.sincePush <= 20 ? Lang.t(" spinta ", " push ") + r.sincePush + Lang.t(" tick fa", " tick ago") : "")
                    + (r.jumpHint != null ? " (" + r.jumpHint + ")" : "");
            // segnala quando il vantaggio accumulato o il singolo scarto superano la soglia
            if (advantage >= setting("maxAdvantage", 0.30) || counted >= setting("immediate", 0.5)) {
                increaseBuffer(1.0, setting("maxBuffer", 2.0), info);
                if (setting("trace", 1) >= 0.5) PhysicsTrace.write(data, info);
                // Cleared after a flag, so the next flag needs a fresh build-up or a single large
                // offset.
                advantage = 0;
            } else {
                data.debug("&7physics " + info + " &8" + r.variant);
                // sotto la soglia si può comunque riportare indietro il giocatore
                if (setting("setback", 0.0) >= 0.5
                        && counted >= setting("setbackOffset", 0.1) && Mitigation.allowed(this::setting)) {
                    Mitigation.setback(data);
                }
            }
        }
    }

    /**
     * Lo scarto che conta: la parte che resta indietro rispetto alla direzione
     * prevista pesa per {@code shorterWeight}; con peso 1 è lo scarto intero.
     */
    static double countedOffset(ExactEngine.Result r, double shorterWeight) {
        // At weight 1 or more, r.offset is used as is and not recomputed.
        if (shorterWeight >= 1.0) return r.offset;
        return countedOffset(r.errX, r.errZ, r.vertical, r.predX, r.predZ, shorterWeight);
    }

    /** Come sopra, a partire dalle singole componenti dello scarto e della previsione. */
    public static double countedOffset(double errX, double errZ, double vertical,
                                       double predX, double predZ, double shorterWeight) {
        double w = Math.max(0, Math.min(1, shorterWeight));
        double len = Math.hypot(predX, predZ);
        double h2;
        if (len < 1e-4) {                                        // fermo: nessuna direzione
            h2 = errX * errX + errZ * errZ;
        } else {
            double along = (errX * predX + errZ * predZ) / len;  // scarto lungo la direzione prevista
            double across = (errZ * predX - errX * predZ) / len; // scarto laterale
            // Falling short by up to the predicted length is weighted by w; going further back, or
            // overshooting forward, counts in full. Example: len 0.2, along -0.3, w 0 gives a =
            // -0.1.
            double a = along < 0 ? Math.max(along, -len) * w + (along - Math.max(along, -len)) : along;
            h2 = a * a + across * across;
        }
        // The vertical error always counts in full.
        return Math.sqrt(h2 + vertical * vertical);
    }

    private double decay() {
        return Math.max(0, Math.min(1, setting("decay", 0.98)));
    }
}
