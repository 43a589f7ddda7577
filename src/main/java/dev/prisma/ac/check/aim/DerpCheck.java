package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.Arrays;

/**
 * Aim.DERP — rotazioni grandi e imprevedibili, oppure un giro a velocita' costante.
 *
 * Conto A: ring buffer degli ultimi 16 movimenti, con due conteggi in parallelo:
 *  - quanti erano piu' ampi della soglia "grande" in yaw o in pitch;
 *  - quanti invertivano il verso dello yaw rispetto al movimento precedente, con entrambi
 *    i movimenti di almeno 20 gradi (zig-zag).
 * Scatta se le grandi e gli zig-zag superano entrambi i minimi dentro la stessa finestra.
 *
 * Conto B: spin costante. Rotazioni di fila nello stesso verso, con yaw fra spinMin e 120
 * gradi, pitch sotto 5 gradi e grandezza entro spinSpread da quella della prima.
 *
 * Rotazioni nulle non contano; una pausa oltre gapMs azzera la finestra. Vista girata dal
 * server, veicoli, client Bedrock e spettatori azzerano tutto.
 *
 * Config:
 *  - Aim.DERP.bigMin 12        grandi minime nella finestra (su 16)
 *  - Aim.DERP.flipsMin 5       zig-zag minimi nella finestra
 *  - Aim.DERP.bigYaw 45        soglia "grande" in yaw (gradi)
 *  - Aim.DERP.bigPitch 40      soglia "grande" in pitch (gradi)
 *  - Aim.DERP.maxBuffer 0.5    cap del buffer
 *  - Aim.DERP.reward 0.002     sconto per rotazione
 *  - Aim.DERP.gapMs 400        pausa che azzera la finestra
 *  - Aim.DERP.spinMin 8        yaw minimo per tick per contare come "spin"
 *  - Aim.DERP.spinTicks 60     rotazioni identiche di fila per il flag B
 *  - Aim.DERP.spinSpread 0.08  tolleranza relativa sulla grandezza (0.08 = +/-8%)
 */
public final class DerpCheck extends Check {
    /**
     * The window holds the last 16 rotations. With the defaults, 12 of 16 must be big and 5 of 16
     * must be zig-zags.
     */
    private static final int WINDOW = 16;

    private final boolean[] big = new boolean[WINDOW];
    private final boolean[] flip = new boolean[WINDOW];
    private int head;
    private int filled;
    private double prevYawDelta;
    private long lastAt;

    // Spin costante (conto B): rotazioni uguali in grandezza, stesso verso, di fila.
    private int spinCount;
    private int spinSign;
    private double spinFirst;

    public DerpCheck(PlayerData data) {
        super(data, "Aim", "derp");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        long now = Clock.millis();

        if (data.viewTurnedByServer() || data.isInVehicle() || data.isBedrockClient()
                || data.isSpectator()) {
            reset();
            // Marking the time here keeps the first rotation after the exemption from also
            // counting a gap from before it.
            lastAt = now;
            return;
        }

        double yawDelta = MathUtil.wrapDegrees(update.getTo().getX() - update.getFrom().getX());
        double pitchDelta = update.getTo().getY() - update.getFrom().getY();
        // Returns before lastAt is updated, so a stretch of zero rotations counts toward the gap.
        // prevYawDelta also survives it, so a flip can pair across it.
        if (Math.abs(yawDelta) < 1.0E-4 && Math.abs(pitchDelta) < 1.0E-4) return;

        long gap = now - lastAt;
        lastAt = now;
        // reset() also zeroes prevYawDelta, so the first rotation after a pause can never count as
        // a zig-zag.
        if (gap > (long) setting("gapMs", 400)) reset();

        decreaseBuffer(setting("reward", 0.002));

        boolean isBig = Math.abs(yawDelta) >= setting("bigYaw", 45)
                || Math.abs(pitchDelta) >= setting("bigPitch", 40);
        // Zig-zag: due movimenti di yaw ampi di fila con verso opposto.
        boolean flips = Math.abs(yawDelta) >= 20
                && Math.abs(prevYawDelta) >= 20
                && yawDelta * prevYawDelta < 0;
        prevYawDelta = yawDelta;

        big[head] = isBig;
        flip[head] = flips;
        head = (head + 1) % WINDOW;
        filled = Math.min(WINDOW, filled + 1);
        if (filled == WINDOW) {
            int bigs = 0;
            int flips2 = 0;
            for (int i = 0; i < WINDOW; i++) {
                if (big[i]) bigs++;
                if (flip[i]) flips2++;
            }
            if (bigs >= (int) setting("bigMin", 12) && flips2 >= (int) setting("flipsMin", 5)) {
                // Empties the window and the spin run, so another A flag needs 16 fresh rotations.
                reset();
                increaseBuffer(1.0, setting("maxBuffer", 0.5), "A: " + bigs
                        + Lang.t(" rotazioni grandi su ", " big rotations out of ") + WINDOW
                        + Lang.t(" con ", " with ") + flips2
                        + Lang.t(" inversioni di verso (testa che gira a caso)",
                        " direction reversals (head spinning at random)"));
                return;
            }
        }

        // Conto B: la stessa rotazione, nello stesso verso, di fila — un giro a velocita'
        // costante. Si valuta anche mentre la finestra di A si sta ancora riempiendo.
        double spinGrandezza = Math.abs(yawDelta);
        int spinVerso = yawDelta > 0 ? 1 : -1;
        boolean isSameSpin = spinGrandezza >= setting("spinMin", 8)
                && spinGrandezza <= 120
                && Math.abs(pitchDelta) < 5
                && (spinCount == 0
                    || (spinVerso == spinSign
                        && Math.abs(spinGrandezza - spinFirst) <= spinFirst * setting("spinSpread", 0.08)));
        if (isSameSpin) {
            if (spinCount == 0) {
                spinSign = spinVerso;
                spinFirst = spinGrandezza;
            }
            spinCount++;
            if (spinCount >= (int) setting("spinTicks", 60)) {
                int n = spinCount;
                // After a B flag the next qualifying rotation starts a new run and becomes the new
                // reference.
                spinCount = 0;
                increaseBuffer(1.0, setting("maxBuffer", 0.5), "B: " + n
                        + Lang.t(" rotazioni di fila a ", " rotations in a row at ")
                        + MathUtil.round(spinFirst, 1)
                        + Lang.t(" gradi a tick, sempre nello stesso verso (giro a",
                        " degrees per tick, always in the same direction (spinning at")
                        + Lang.t(" velocita' costante)", " constant speed)"));
            }
        } else {
            spinCount = 0;
            // A rotation that breaks the run but qualifies by itself opens a new run of 1, with
            // its own verso and size as reference.
            if (spinGrandezza >= setting("spinMin", 8)
                    && spinGrandezza <= 120
                    && Math.abs(pitchDelta) < 5) {
                spinCount = 1;
                spinSign = spinVerso;
                spinFirst = spinGrandezza;
            }
        }
    }

    private void reset() {
        Arrays.fill(big, false);
        Arrays.fill(flip, false);
        head = 0;
        filled = 0;
        prevYawDelta = 0;
        spinCount = 0;
    }
}
