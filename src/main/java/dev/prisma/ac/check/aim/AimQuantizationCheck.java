package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

/**
 * Scores rotations that break the mouse step learned by the sensitivity resolver. With a locked
 * step, it also checks yaw moves against that same step.
 */
public final class AimQuantizationCheck extends Check {

    // movimenti di yaw giudicati nella finestra e quanti di questi fuori dal passo del mouse
    private int yawMoves;
    private int yawOff;
    // rotazioni fuori dal combattimento con la quantizzazione rotta: troppe e il check si spegne
    private int idleFailures;

    public AimQuantizationCheck(PlayerData data) {
        super(data, "Aim", "quantization");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;

        SensitivityResolver sens = data.getSensitivity();
        // Unquantized input has no step to judge, so the idle streak is cleared too.
        if (sens.isUnquantized()) {
            idleFailures = 0;
            return;
        }

        // A locked sensitivity restarts the streak on every rotation, so with the default 4 the
        // resolver is only given up after four rotations in a row without a lock.
        if (sens.isLocked()) idleFailures = 0;
        // quantizzazione rotta anche fuori dal combattimento, più volte di fila: l'input è
        // cambiato, il resolver rinuncia e il check quantization si spegne.
        if (data.isQuantizationBroken() && sens.getRelearnFailures() > 0
                && !data.isInCombat((long) setting("combatWindow", 3000))
                && ++idleFailures >= (int) setting("idleFailures", 4)) {
            sens.giveUp();
            idleFailures = 0;
            data.debug(Lang.t("&7input cambiato fuori dal combattimento: check quantization spento", "&7input changed outside of combat: quantization check off"));
            return;
        }

        // con combatOnly attivo si giudica solo in combattimento
        if (setting("combatOnly", 1) >= 0.5 && !data.isInCombat((long) setting("combatWindow", 3000))) return;

        // cinematica, virate di camera del server e veicoli non sono input del mouse
        if (data.getCinematic().isCinematic() || data.viewTurnedByServer() || data.isInVehicle()) return;

        // The yaw window runs before the broken test below and can raise the buffer on its own.
        if (sens.isLocked()) judgeYaw(update, sens.getQuantum());

        if (!data.isQuantizationBroken()) {
            if (sens.isLocked()) { // passo noto e rispettato: si scarica
                decreaseBuffer(0.02);
            } else { // sens non ancora bloccata: si scarica piano
                decreaseBuffer(0.005);
            }
            return;
        }

        // più riapprendimenti falliti, più peso
        double weight = 1.0 + Math.min(sens.getRelearnFailures(), 4);
        increaseBuffer(weight, setting("maxBuffer", 4),
            "sens=" + (sens.getPercent() < 0 ? "?" : (int) sens.getPercent() + "%")
                + " relearnFail=" + sens.getRelearnFailures());
    }

    /**
     * Counts judged yaw moves in windows of yawWindow. The counters carry over between calls until
     * the window fills.
     */
    private void judgeYaw(RotationUpdate update, double q) {
        // il passo del pitch si verifica anche sullo yaw, solo dove lo yaw si è mosso
        // abbastanza e la precisione del float basta a vederlo.
        double fromYaw = update.getFrom().getX();
        double toYaw = update.getTo().getX();
        double gotYaw = toYaw - fromYaw;
        // Wraps across the seam: a raw delta of 355 becomes 355 - 360 = -5.
        gotYaw -= 360.0 * Math.rint(gotYaw / 360.0); // delta riportato in ±180
        double motion = Math.abs(gotYaw);
        double degreeYaw = Math.max(Math.abs(fromYaw), Math.abs(toYaw));
        if (motion < q * 0.5 // yaw fermo o a meno di mezzo passo: il passo non dice niente
                || Math.round(motion / q) > 60 // virata troppo ampia
                || 64.0 * Math.ulp((float) Math.max(degreeYaw, 1.0)) > q * 0.2) return; // precisione float dello yaw troppo bassa per il passo

        yawMoves++;
        if (!SensitivityResolver.fitsQuantum(gotYaw, degreeYaw, q)) yawOff++;

        if (yawMoves < (int) setting("yawWindow", 40)) return;
        // finestra piena: troppi movimenti fuori dal passo alzano il buffer
        if (yawOff >= yawMoves * setting("yawOffRatio", 0.25)) {
            increaseBuffer(setting("yawWeight", 2), setting("maxBuffer", 4),
                Lang.t("B: yaw fuori dal passo del mouse in ", "B: yaw off the mouse step in ") + yawOff + "/" + yawMoves
                    + Lang.t(" movimenti (passo ", " movements (step ") + MathUtil.round(q, 5) + Lang.t(" dal pitch)", " from the pitch)"));
        }
        // The window restarts whether or not it raised the buffer.
        yawMoves = 0;
        yawOff = 0;
    }

    @Override
    public void onAttack() {
        // diagnostica, non verdetto: niente buffer.
        SensitivityResolver sens = data.getSensitivity();
        if (sens.isLocked()) data.debug(Lang.t("&7sens bloccata: &f", "&7sens locked: &f") + (int) Math.round(sens.getPercent()) + "%" + Lang.t(" &7quanto=&f", " &7quantum=&f") + MathUtil.round(sens.getQuantum(), 6));
        else if (sens.isUnquantized()) data.debug(Lang.t("&7input non quantizzato (check quantization spento)", "&7unquantized input (quantization check off)"));
        else data.debug(Lang.t("&7apprendimento sens: campioni &f", "&7sens learning: samples &f") + sens.getSamples() + Lang.t(" &7residuo tol=&f", " &7residual tol=&f") + MathUtil.round(MathUtil.tolerance(45), 7));
    }

}
