package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

/**
 * Flags pitch pairs that both have at most two decimals while their delta falls off the learned
 * step.
 */
public final class AimRoundingCheck extends Check {

    private static final float CLAMP = 89.99F; // Minecraft limita il pitch a ±90
    /**
     * Stays at -1 until a usable quantum is seen, and keeps the last one after the lock is lost.
     */
    private double established = -1;

    public AimRoundingCheck(PlayerData data) {
        super(data, "Aim", "rounding");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        // si tiene l'ultimo quanto bloccato che non sia già tondo a due decimali
        SensitivityResolver sens = data.getSensitivity();
        // A round quantum makes genuine pitches look rounded, so it is never stored.
        if (sens.isLocked() && !roundQuantum(sens.getQuantum())) established = sens.getQuantum();

        if (!data.isInCombat((long) setting("combatWindow", 3000))) return;
        if (established <= 0) return;
        // cinematica, virate di camera del server e veicoli non sono input del mouse
        if (data.getCinematic().isCinematic() || data.viewTurnedByServer() || data.isInVehicle()) return;

        float from = update.getFrom().getY();
        float to = update.getTo().getY();
        if (from == to) return;
        if (Math.abs(from) >= CLAMP || Math.abs(to) >= CLAMP) return; // pitch al limite del clamp

        // movimenti piccoli non si giudicano
        if (Math.abs(update.getDeltaPitch()) < 1.5F && Math.abs(update.getDeltaYaw()) < 3) return;

        // pitch arrotondato a due decimali e delta fuori dal quanto: arrotondamento del client
        double pitchDelta = (double) to - (double) from;
        boolean rounded = hasTwoDecimals(to) && hasTwoDecimals(from);
        // Any unrounded pair or on-step delta lowers the buffer by 1.
        if (!rounded || SensitivityResolver.fitsQuantum(pitchDelta, Math.max(Math.abs(from), Math.abs(to)), established)) {
            decreaseBuffer(1);
            return;
        }

        increaseBuffer(1, setting("maxBuffer", 6),
            "pitch " + from + " -> " + to + Lang.t(", fuori dal quanto ", ", outside the quantum ") + MathUtil.round(established, 5));
    }

    // quanto tondo a due decimali (escluso 0,15): non distingue un pitch arrotondato
    static boolean roundQuantum(double q) {
        double scaled = q * 100.0;
        long n = Math.round(scaled);
        // For example, 0.2 gives n=20 and counts as round, 0.15 gives n=15 and is excluded, and
        // 0.12345 is not round.
        return n != 15 && Math.abs(scaled - n) < 0.0001;
    }

    // vero se il valore ha al più due decimali, entro la precisione del float
    static boolean hasTwoDecimals(float value) {
        double scaled = value * 100.0;
        // The float tolerance is scaled like the value. The 1e-6 floor covers pitches near zero.
        double tol = Math.max(MathUtil.tolerance(value) * 100.0, 1e-6);
        return Math.abs(scaled - Math.round(scaled)) < tol;
    }

}
