/*
 * Detects rotation that answers the target's angular movement with almost no delay. On each tick
 * end it turns the displayed target centre and the player's rotation into per-tick angular steps
 * for yaw and pitch, and keeps them in short histories. Once a history is full, each tick adds one
 * regression row per axis to sums that decay between blocks. Each full block solves those sums for
 * one gain per lag, flags a response concentrated around lag zero, and can pass a lag-zero
 * estimate from slower-fading copies of the sums to the aim assist check.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Misura quanto la rotazione del giocatore reagisce allo spostamento angolare del bersaglio, ritardo per
 * ritardo, con una regressione su entrambi gli assi (yaw e pitch). Una risposta concentrata attorno al
 * ritardo zero indica un'aura.
 *
 * <p>Le stesse somme si accumulano anche su una scala lenta, che alimenta {@link AimAssistCheck}.
 */
public final class KillAuraReactionCheck extends Check {

    /**
     * Lags on the target side that come after the response sample: the regressor at lag -k reads
     * the target history k entries newer than the rotation entry.
     */
    private static final int LEAD = 6;

    /**
     * Oldest lag fitted: the target movement read MAX_LAG entries older than the rotation entry.
     */
    private static final int MAX_LAG = 8;
    /** Numero di ritardi, da -LEAD a +MAX_LAG. */
    private static final int LAGS = LEAD + MAX_LAG + 1;

    /**
     * Index of lag zero, both in the regressor row and in the histories where the response is
     * read; lag L sits at index ZERO + L.
     */
    private static final int ZERO = LEAD;

    /**
     * Length needed by accumulate: the oldest read is tau[ZERO + MAX_LAG + 2] = tau[16], so 17
     * entries.
     */
    private static final int HIST = 17;

    /** Aggancio per i test: riceve ogni blocco valutato (istantaneo, z, quota, coefficienti). */
    public static volatile java.util.function.Consumer<double[]> testBlocks;

    /**
     * Supplies the displayed target centre, whose fourth value is compared with maxSpread, and
     * whether the client is acknowledging.
     */
    private final ClientEntityView view;

    /**
     * May be null; then the slow sums are never filled and resetSlow does nothing.
     */
    private final AimAssistCheck assist;

    /**
     * Yaw change per tick, newest at index 0; each accepted tick shifts everything one place
     * older.
     */
    private final double[] omega = new double[HIST];

    /**
     * Change per tick of the target's horizontal bearing seen from the eye, aligned with omega.
     */
    private final double[] tau = new double[HIST];

    /**
     * Pitch change per tick, aligned with omega.
     */
    private final double[] omegaPitch = new double[HIST];

    /**
     * Change per tick of the elevation of the target's aim point, aligned with omega.
     */
    private final double[] tauPitch = new double[HIST];

    /** Quanti campioni contiene la storia. */
    private int filled;

    /**
     * Set by the first MOVE of a tick so that later moves in the same tick keep the eye position
     * it captured.
     */
    private boolean moveSeen;

    /**
     * Feet position used as the eye base; endTick adds the eye height to Y.
     */
    private double eyeX;
    private double eyeY;
    private double eyeZ;

    /**
     * Rotation and target position at the previous accepted tick, the base for the next deltas.
     */
    private float lastYaw;
    private float lastPitch;
    /**
     * False until a tick has seeded lastYaw for the current target; breakHistory clears it.
     */
    private boolean haveYaw;

    /**
     * Sentinel meaning no target has been seeded yet.
     */
    private int lastTargetId = Integer.MIN_VALUE;

    private double lastTargetX;
    private double lastTargetY;
    private double lastTargetZ;

    /* Somme della regressione sulla scala rapida. */

    /** XᵀX, triangolo inferiore. */
    private final double[][] xtx = new double[LAGS][LAGS];

    /**
     * Xᵀa: each regressor times the response a, summed over rows.
     */
    private final double[] xta = new double[LAGS];

    /** Riga corrente dei regressori. */
    private final double[] x = new double[LAGS];

    /**
     * aᵀa, the sum of squared responses, from which the explained part is taken to get the
     * residual.
     */
    private double sumA;

    /** Energia del regressore a ritardo zero. */
    private double sumT;

    /**
     * Ticks accumulated in the current block; fade sets it back to zero while keeping part of the
     * sums.
     */
    private int samples;

    /**
     * Regression rows summed: two per tick, one per axis. Kept as a double because fade scales it.
     */
    private double observations;

    /** Stesse somme sulla scala lenta. */
    private final double[][] slowXtx = new double[LAGS][LAGS];

    private final double[] slowXta = new double[LAGS];
    private double slowSumA;
    private double slowObservations;

    /**
     * Builds the check without aim assist, so no slow sums are collected.
     */
    public KillAuraReactionCheck(PlayerData data, ClientEntityView view) {
        this(data, view, null);
    }

    public KillAuraReactionCheck(PlayerData data, ClientEntityView view, AimAssistCheck assist) {
        super(data, "Combat", "reaction");
        this.view = view;
        this.assist = assist;
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        // A tick may send TICK_END or PACKET_TICK; both close it, and the finally clears moveSeen
        // even if endTick throws, so the next tick captures its own eye position.
        switch (signal.getType()) {
            case MOVE -> {
                if (!moveSeen) {
                    moveSeen = true;
                    // posizione dell'occhio fissata al primo movimento del tick
                    eyeX = data.getLastX();
                    eyeY = data.getLastY();
                    eyeZ = data.getLastZ();
                }
            }
            case TICK_END, PACKET_TICK -> {
                try {
                    endTick();
                } finally {
                    moveSeen = false;
                }
            }
            default -> {
            }
        }
    }

    private void endTick() {
        // If no MOVE arrived this tick, the eye base is the last known position.
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY();
            eyeZ = data.getLastZ();
        }
        if (!judgeable()) {
            breakHistory();
            // Outside combat for resetMs the accumulated evidence is dropped as well; otherwise
            // only the history breaks and the sums wait for the next judgeable tick.
            if (!data.isInCombat((long) setting("resetMs", 30000.0))) {
                resetBlock();
                resetSlow();
            }
            return;
        }

        final int id = data.getLastAttackedEntityId();
        final double[] shown = view.displayCenter(id);
        // No displayed centre, or a spread above maxSpread, makes the angle unreliable, so the
        // history restarts.
        if (shown == null || shown[3] > setting("maxSpread", 1.0)) {
            breakHistory();
            return;
        }

        final double dx = shown[0] - eyeX;
        final double dz = shown[2] - eyeZ;
        final double r = Math.sqrt(dx * dx + dz * dz);
        final float yaw = data.getRotation().getX();
        final float pitch = data.getRotation().getY();
        // Troppo vicino o troppo lontano l'angolo è rumoroso; con il pitch estremo si deforma.
        if (r < setting("minDistance", 1.2) || r > setting("maxDistance", 6.0) || Math.abs(pitch) > 80) {
            breakHistory();
            return;
        }
        // Shadows the field: the eye height 1.62 is added to the stored feet Y, and 0.9 above the
        // target base is used as its aim point.
        final double eyeY = this.eyeY + 1.62;
        final double aimY = shown[1] + 0.9;

        // A new target, or a broken history, only seeds the previous values; no delta exists yet,
        // so no sample is taken this tick.
        if (id != lastTargetId || !haveYaw) {
            lastTargetId = id;
            lastTargetX = shown[0];
            lastTargetY = shown[1];
            lastTargetZ = shown[2];
            lastYaw = yaw;
            lastPitch = pitch;
            haveYaw = true;
            filled = 0;
            return;
        }

        // τ: spostamento angolare del bersaglio; ω: rotazione del giocatore, su yaw e pitch.
        final double t = MathUtil.wrapDegrees((float) (bearing(dx, dz) - bearing(lastTargetX - eyeX, lastTargetZ - eyeZ)));
        // wrapDegrees keeps a crossing of the ±180 seam as a small step; for example 179 to -179
        // is 2 degrees, not -358.
        final double w = MathUtil.wrapDegrees(yaw - lastYaw);
        final double beforeRange = Math.hypot(lastTargetX - eyeX, lastTargetZ - eyeZ);
        // The previous elevation uses the previous horizontal range, so the target's approach or
        // retreat counts as angular movement too.
        final double tp = elevation(aimY - eyeY, r) - elevation(lastTargetY + 0.9 - eyeY, beforeRange);
        final double wp = pitch - lastPitch;
        lastTargetX = shown[0];
        lastTargetY = shown[1];
        lastTargetZ = shown[2];
        lastYaw = yaw;
        lastPitch = pitch;

        // Salti troppo ampi non sono campioni validi: la storia si spezza.
        if (Math.abs(t) > 25.0 || Math.abs(w) > 90.0 || Math.abs(tp) > 25.0) {
            // The previous values were already updated above, so the next tick measures from this
            // one even though the history restarts.
            filled = 0; // la storia si è spezzata qui: nessun campione si aggancia sopra
            return;
        }

        // Shifts each history one place older so that index 0 takes this tick's values; the oldest
        // value falls off.
        System.arraycopy(omega, 0, omega, 1, HIST - 1);
        System.arraycopy(tau, 0, tau, 1, HIST - 1);
        System.arraycopy(omegaPitch, 0, omegaPitch, 1, HIST - 1);
        System.arraycopy(tauPitch, 0, tauPitch, 1, HIST - 1);
        omega[0] = w;
        tau[0] = t;
        omegaPitch[0] = wp;
        tauPitch[0] = tp;
        if (filled < HIST) {
            filled++;
        }

        // Prima la storia è piena tutta intera, e allora parte l'accumulo.
        if (filled < HIST) {
            return;
        }
        accumulate();
        // A block needs blockTicks samples and enough lag-zero target energy (sumT) to be judged;
        // with blockTicks 100 it is judged from 100 samples, and if energy is still short at 400
        // the sums are cleared.
        if (samples >= (int) setting("blockTicks", 100.0) && sumT >= setting("minEnergy", 12.0)) {
            evaluate();
        } else if (samples >= (int) setting("blockTicks", 100.0) * 4) {
            // Troppi campioni senza energia sufficiente dal bersaglio: si riparte da zero.
            resetBlock();
            resetSlow();
        }
    }

    /** Aggiunge un campione per ciascun asse. */
    private void accumulate() {
        // Each axis adds its own row, so samples counts ticks while observations counts rows.
        accumulate(omega, tau);
        accumulate(omegaPitch, tauPitch);
        samples++;
    }

    private void accumulate(double[] om, double[] ta) {
        // Response a taken at history index ZERO, with the value two entries older subtracted; the
        // regressors use the same two-entry difference.
        final double delta = om[ZERO] - om[ZERO + 2]; // a(t) = ω(t) − ω(t+2)
        for (int lag = -LEAD; lag <= MAX_LAG; lag++) {
            // With lag from -6 to 8, the reads span tau[0..14] minus tau[2..16], which fills the
            // 15 regressors.
            x[lag + LEAD] = ta[ZERO + lag] - ta[ZERO + lag + 2]; // ε(t+lag) − ε(t+lag+2)
        }
        for (int i = 0; i < LAGS; i++) {
            xta[i] += x[i] * delta;
            // Only the lower triangle of XᵀX is summed; evaluate and sameTick mirror it before
            // inverting.
            for (int j = 0; j <= i; j++) {
                xtx[i][j] += x[i] * x[j];
            }
        }
        sumA += delta * delta;

        // Le stesse somme sulla scala lenta, per AimAssistCheck.
        if (assist != null) {
            for (int i = 0; i < LAGS; i++) {
                slowXta[i] += x[i] * delta;
                for (int j = 0; j <= i; j++) {
                    slowXtx[i][j] += x[i] * x[j];
                }
            }
            slowSumA += delta * delta;
            slowObservations += 1.0;
        }

        // sumT takes the lag-zero regressor of both axes, so target movement on either yaw or
        // pitch can make a block judgeable.
        sumT += x[ZERO] * x[ZERO];
        observations += 1.0;
    }

    /**
     * Least squares over the block: b = (XᵀX + ridge·I)⁻¹ Xᵀa, one gain per lag from -6 to +8.
     */
    private void evaluate() {
        final double[][] m = new double[LAGS][LAGS];
        double ridge = 0;
        for (int i = 0; i < LAGS; i++) {
            ridge += xtx[i][i];
        }
        // Ridge is one millionth of the mean diagonal plus a tiny floor, so an all-zero matrix
        // still gets a nonzero diagonal.
        ridge = ridge / LAGS * 1.0e-6 + 1.0e-12;
        for (int i = 0; i < LAGS; i++) {
            for (int j = 0; j <= i; j++) {
                m[i][j] = xtx[i][j];
                m[j][i] = xtx[i][j];
            }
            m[i][i] += ridge;
        }

        final double[][] inv = invert(m);
        if (inv == null) {
            // With no inverse the fast sums are cleared instead of faded.
            resetBlock();
            return;
        }

        final double[] b = new double[LAGS];
        for (int i = 0; i < LAGS; i++) {
            for (int j = 0; j < LAGS; j++) {
                b[i] += inv[i][j] * xta[j];
            }
        }

        double explained = 0;
        for (int i = 0; i < LAGS; i++) {
            explained += b[i] * xta[i];
        }
        // Residual variance per row: unexplained aᵀa over the degrees of freedom, observations
        // minus 15, each part floored so neither becomes zero or negative.
        final double residual = Math.max(sumA - explained, 1.0e-9) / Math.max(1.0, observations - LAGS);

        double instant = 0;
        double variance = 0;
        // Sums the gains at lags -1, 0 and +1 (indices 5 to 7); the variance of that sum is the
        // sum of the matching 3×3 block of the inverse times the residual.
        for (int i = ZERO - 1; i <= ZERO + 1; i++) {
            instant += b[i];
            for (int j = ZERO - 1; j <= ZERO + 1; j++) {
                variance += inv[i][j];
            }
        }
        variance *= residual;
        final double z = variance > 0.0 ? instant / Math.sqrt(variance) : 0.0;

        double delayed = 0;
        // Delayed response is the positive gains at lags +2 to +6; negative ones do not reduce it.
        for (int lag = 2; lag <= 6; lag++) {
            delayed += Math.max(0.0, b[ZERO + lag]);
        }
        // Share of the response that is immediate; for example instant 0.8 and delayed 0.2 give
        // 0.8 / 1.0 = 0.8, above the default 0.55.
        final double share = instant / (Math.abs(instant) + delayed + 1.0e-9);

        // Scala lenta: la stima sul ritardo zero va ad AimAssistCheck, poi le somme lente si spengono
        // con la sua memoria.
        if (assist != null) {
            final double[] slow = sameTick(slowXtx, slowXta, slowSumA, slowObservations);
            if (slow != null) {
                // Gives the fast lag-zero gain together with the slow lag-zero gain and its
                // standard error.
                assist.onBlock(b[ZERO], slow[0], slow[1]);
            }
            final double keep = assist.memory();
            for (final double[] row : slowXtx) {
                for (int j = 0; j < row.length; j++) {
                    row[j] *= keep;
                }
            }
            for (int i = 0; i < slowXta.length; i++) {
                slowXta[i] *= keep;
            }
            slowSumA *= keep;
            slowObservations *= keep;
        }

        final java.util.function.Consumer<double[]> sink = testBlocks;
        if (sink != null) {
            // Layout: instant, z, share, then the 15 gains from lag -6 to +8.
            final double[] out = new double[3 + LAGS];
            out[0] = instant;
            out[1] = z;
            out[2] = share;
            System.arraycopy(b, 0, out, 3, LAGS);
            sink.accept(out);
        }

        // All three must pass: significance z, immediate share, and size of the gain.
        if (z >= setting("minZ", 5.0) && share >= setting("minShare", 0.55) && instant >= setting("minGain", 0.2)) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0),
                    Lang.t("risposta al bersaglio entro 50 ms: ", "response to target within 50 ms: ") + Math.round(share * 100)
                            + Lang.t("% (guadagno ", "% (gain ") + MathUtil.round(instant, 2) + ", z=" + MathUtil.round(z, 1) + ")");
        } else {
            decreaseBuffer(setting("decay", 0.5));
        }

        // Decays the fast sums instead of clearing them, so each block still holds part of the
        // earlier evidence.
        fade(setting("memory", 0.8));
    }

    /** Spegne le somme rapide di un fattore e apre un nuovo blocco. */
    private void fade(double keep) {
        for (final double[] row : xtx) {
            for (int j = 0; j < row.length; j++) {
                row[j] *= keep;
            }
        }
        for (int i = 0; i < xta.length; i++) {
            xta[i] *= keep;
        }
        sumA *= keep;
        sumT *= keep;
        observations *= keep;
        samples = 0;
    }

    /** Eliminazione di Gauss con pivot parziale; null se la matrice è singolare. */
    private static double[][] invert(double[][] matrix) {
        // Gauss-Jordan on the augmented matrix [A | I]: when every column is done, the right half
        // holds A⁻¹.
        final int n = matrix.length;
        final double[][] w = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(matrix[i], 0, w[i], 0, n);
            w[i][n + i] = 1.0;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(w[r][col]) > Math.abs(w[pivot][col])) {
                    pivot = r;
                }
            }
            // A largest remaining pivot below 1e-15 is treated as singular.
            if (Math.abs(w[pivot][col]) < 1.0e-15) {
                return null;
            }
            // Swaps row references, then scales the pivot row to 1 and clears that column from
            // every other row.
            final double[] tmp = w[col];
            w[col] = w[pivot];
            w[pivot] = tmp;
            final double div = w[col][col];
            for (int j = 0; j < 2 * n; j++) {
                w[col][j] /= div;
            }
            for (int r = 0; r < n; r++) {
                if (r != col && w[r][col] != 0.0) {
                    final double f = w[r][col];
                    for (int j = 0; j < 2 * n; j++) {
                        w[r][j] -= f * w[col][j];
                    }
                }
            }
        }
        final double[][] out = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(w[i], n, out[i], 0, n);
        }
        return out;
    }

    /** Accesso per i test. */
    static double[][] invertMatrix(double[][] matrix) {
        return invert(matrix);
    }

    /** Azzera le somme lente e lo stato di AimAssistCheck; senza assist non fa nulla. */
    private void resetSlow() {
        if (assist == null) {
            return;
        }
        for (final double[] row : slowXtx) {
            Arrays.fill(row, 0.0);
        }
        Arrays.fill(slowXta, 0.0);
        slowSumA = 0.0;
        slowObservations = 0.0;
        assist.reset();
    }

    /*
     * Stima sul ritardo zero dalle somme lente: {coefficiente, errore standard}. null se la matrice è
     * singolare.
     */
    private static double[] sameTick(double[][] lower, double[] vec, double sumSq, double obs) {
        // Same ridge and mirroring as evaluate, but it returns only the lag-zero gain and its
        // standard error, the square root of inv[ZERO][ZERO] times the residual variance.
        final double[][] m = new double[LAGS][LAGS];
        double ridge = 0;
        for (int i = 0; i < LAGS; i++) {
            ridge += lower[i][i];
        }
        ridge = ridge / LAGS * 1.0e-6 + 1.0e-12;
        for (int i = 0; i < LAGS; i++) {
            for (int j = 0; j <= i; j++) {
                m[i][j] = lower[i][j];
                m[j][i] = lower[i][j];
            }
            m[i][i] += ridge;
        }
        final double[][] inv = invert(m);
        if (inv == null) {
            return null;
        }
        final double[] b = new double[LAGS];
        for (int i = 0; i < LAGS; i++) {
            for (int j = 0; j < LAGS; j++) {
                b[i] += inv[i][j] * vec[j];
            }
        }
        double explained = 0;
        for (int i = 0; i < LAGS; i++) {
            explained += b[i] * vec[i];
        }
        final double residual = Math.max(sumSq - explained, 1.0e-9) / Math.max(1.0, obs - LAGS);
        return new double[] { b[ZERO], Math.sqrt(Math.max(0.0, inv[ZERO][ZERO] * residual)) };
    }

    /**
     * Clears the fast sums and the block count; the slow sums and histories are untouched.
     */
    private void resetBlock() {
        for (final double[] row : xtx) {
            Arrays.fill(row, 0.0);
        }
        Arrays.fill(xta, 0.0);
        sumA = 0.0;
        sumT = 0.0;
        samples = 0;
        observations = 0.0;
    }

    /**
     * Forces the next accepted tick to reseed target and rotation before any delta is measured.
     */
    private void breakHistory() {
        filled = 0;
        haveYaw = false;
        lastTargetId = Integer.MIN_VALUE;
    }

    /** Giudicabile solo in combattimento, senza veicolo, planata, spettatore, visuale cinematica o tridente. */
    private boolean judgeable() {
        // Every condition must hold; the last one requires combat within combatWindow, 3000 ms by
        // default.
        return isEnabled()
                && data.hasTickClock()
                && data.isTickViewSettled()
                && view.isAcking()
                && data.getUuid().getMostSignificantBits() != 0L
                && !data.viewTurnedByServer()
                && !data.isInVehicle()
                && !data.isGliding()
                && !data.isSpectator()
                && !data.getCinematic().isCinematic()
                && !data.getContext().riptiding
                && data.isInCombat((long) setting("combatWindow", 3000.0));
    }

    /**
     * Angle above the horizontal, negated so that a target above the eye gives a negative value;
     * for example dy 1 at range 1 gives -45.
     */
    private static double elevation(double dy, double horizontal) {
        return -Math.toDegrees(Math.atan2(dy, horizontal));
    }

    /**
     * Bearing in degrees, 0 toward +Z; for example dx -1, dz 0 gives atan2(1, 0) = 90.
     */
    private static double bearing(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }
}
