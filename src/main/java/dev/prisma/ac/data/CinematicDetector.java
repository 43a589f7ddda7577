package dev.prisma.ac.data;

import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.Locale;

/**
 * Riconosce la telecamera cinematica dalla sua coda: movimenti consecutivi su
 * entrambi gli assi che decadono con lo stesso rapporto, come fa il filtro
 * di smoothing quando l'input si ferma.
 */
public final class CinematicDetector {
    /** Quanti rapporti di coda consecutivi servono per riconoscere il filtro. */
    static final int TAIL_RATIOS = 4;
    static final double DECAY_MIN = 0.06;
    /** Limiti del rendimento medio credibile quando la sensibilita' non e' nota. */
    static final double RATIO_LOW = 0.7;
    static final double RATIO_HIGH = 0.999;
    static final double LOG_BASE = 0.04;
    static final double LOG_ENDS = 0.5;
    /** Rapporto minimo fra due passi consecutivi della coda. */
    static final double STEP_RATIO_MIN = 0.45;
    /** Rapporto massimo fra due passi consecutivi della coda. */
    static final double STEP_RATIO_MAX = 1.6;
    /**
     * Maximum difference between the yaw ratio and the pitch ratio, before the rounding allowance
     * is added.
     */
    static final double AGREE = 0.03;
    /** Sotto questa velocita' la risposta del filtro non si legge. */
    static final double STEP_MIN = 0.02;
    /** Movimento minimo del tick precedente perche' un arresto conti come fermata secca. */
    static final double STOP_MIN = 0.05;
    /** Sopra quanto la spinta in piu' e' di nuovo mano umana. */
    static final double INPUT_MAX = 60.0;
    /** Sotto quanto, a coda gia' vista, la modalita' cinematica si prolunga. */
    static final double INPUT_CALM = 25.0;
    /** Di quanto si prolunga la modalita' cinematica. */
    static final long EXTEND_MILLIS = 2000L;
    /**
     * How long cinematic mode lasts once a tail is recognized.
     */
    static final long HOLD_MILLIS = 8000L;
    /** Quanto resta al massimo la modalita' cinematica dopo una fermata secca. */
    static final long GRACE_MILLIS = 1500L;
    /**
     * The pause that counts as an open screen: in ticks when tick ends are known, otherwise in
     * milliseconds.
     */
    static final int SCREEN_TICKS = 8;
    static final long SCREEN_MILLIS = 400L;

    private double lastYaw;
    private double lastPitch;
    private int run;
    private double logSum;
    private boolean haveLast;
    private float lastPitchAbs;
    private long lastTick = -1L;
    private long lastRotationAt;
    private boolean onAtLastRotation;
    private double factor;
    private double decay = Double.NaN;
    private volatile long cinematicUntil;
    private boolean stoppedDead;
    private boolean needTail = true;
    private String reason = "-";


    /**
     * Riceve il movimento del tick.
     */
    public void process(RotationUpdate update) {
        PlayerData data = update.getData();

        double quantum = data.getSensitivity().getQuantum();
        if (quantum > 0.0) {
            // Kept from earlier ticks when the quantum is not known. A quantum of 0.15 gives
            // factor 1, so the expected ratio is exp(-0.05), about 0.951.
            factor = quantum / 0.15;
        }

        // Server turns and vehicle rotation do not come from the filter. The chain restarts, and
        // the next rotation has no predecessor.
        if (data.viewTurnedByServer() || data.isInVehicle()) {
            resetRun();
            haveLast = false;
            return;
        }

        double dy = update.getDeltaYaw();
        double dp = update.getDeltaPitch();
        // Ticks with no rotation do not update lastTick, so they appear in the next gap as still
        // ticks.
        if (dy == 0.0 && dp == 0.0) {
            return;
        }

        long now = Clock.millis();
        float absYaw = update.getTo().getX();
        float absPitch = update.getTo().getY();

        long tick = data.getClientTick();
        // The ticks with no rotation between the two updates. For example, previous tick 100 and
        // now 103 give 2. The value is -1 when tick ends are unsupported or there is no earlier
        // tick.
        long stillTicks = data.supportsTickEnd() && lastTick >= 0L ? tick - lastTick - 1L : -1L;
        boolean skipped = stillTicks >= 1L;
        // Una pausa lunga fa pensare a uno schermo aperto: la coda ricomincia.
        boolean screen = stillTicks >= SCREEN_TICKS
                || (stillTicks < 0L && lastRotationAt > 0L && now - lastRotationAt >= SCREEN_MILLIS);
        lastTick = tick;
        lastRotationAt = now;

        if (haveLast && screen) {
            if (onAtLastRotation) {
                cinematicUntil = Math.max(cinematicUntil, now + EXTEND_MILLIS);
            }
            stoppedDead = false;
            resetRun();
        } else if (haveLast) {
            boolean clamp = Math.abs(absPitch) >= 89.5F || Math.abs(lastPitchAbs) >= 89.5F;
            // The threshold grows with the float spacing of the absolute yaw, so rounding at large
            // yaw is not read as a stop.
            double yawStop = Math.max(STOP_MIN, 64.0 * Math.ulp(Math.abs(absYaw)));
            // The filter decays and never halts at once. A noticeable movement followed by zero on
            // one axis, or by skipped ticks, is a dead stop. Pitch is ignored while clamped near
            // ±90.
            boolean stop = Math.abs(lastYaw) >= yawStop && (skipped || dy == 0.0)
                    || (!clamp && Math.abs(lastPitch) >= STOP_MIN && (skipped || dp == 0.0));
            // A dead stop on the previous tick caps the mode at GRACE_MILLIS from now and requires
            // a new tail before calm input can extend it.
            if (stoppedDead) {
                stoppedDead = false;
                needTail = true;
                cinematicUntil = Math.min(cinematicUntil, now + GRACE_MILLIS);
            }
            if (stop) {
                stoppedDead = true;
                if (isCinematic()) {
                    reason = "dead stop";
                }
            } else if (!skipped && isCinematic()) {
                double input = inputNeeded(dy, dp);
                if (input > INPUT_MAX) {
                    end();
                    reason = "input " + Math.round(input) + "°";
                } else if (input <= INPUT_CALM && !needTail) {
                    cinematicUntil = Math.max(cinematicUntil, now + EXTEND_MILLIS);
                }
            }
            if (!skipped && decaysTogether(dy, dp, absYaw, absPitch)) {
                run++;
                // decaysTogether has ensured equal signs, so the ratio is positive and its log is
                // defined.
                logSum += Math.log(dy / lastYaw);
                if (run >= TAIL_RATIOS && isTail()) {
                    // The geometric mean of the ratios in the run.
                    decay = Math.exp(logSum / run);
                    cinematicUntil = Math.max(cinematicUntil, now + HOLD_MILLIS);
                    needTail = false;
                    reason = "tail";
                }
            } else {
                resetRun();
            }
        }

        // Saved even after a reset, so the next comparison uses this tick.
        lastYaw = dy;
        lastPitch = dp;
        lastPitchAbs = absPitch;
        onAtLastRotation = isCinematic();
        haveLast = true;
    }

    private boolean decaysTogether(double dy, double dp, float absYaw, float absPitch) {
        if (Math.abs(dy) < STEP_MIN || Math.abs(dp) < STEP_MIN
                || Math.abs(lastYaw) < STEP_MIN || Math.abs(lastPitch) < STEP_MIN) {
            return false;
        }
        if (Math.signum(dy) != Math.signum(lastYaw) || Math.signum(dp) != Math.signum(lastPitch)) {
            return false;
        }

        // Errore relativo dovuto alla precisione float degli angoli assoluti.
        double rounding = 16.0 * Math.ulp(Math.abs(absYaw)) / Math.min(Math.abs(dy), Math.abs(lastYaw))
                + 16.0 * Math.ulp(Math.abs(absPitch)) / Math.min(Math.abs(dp), Math.abs(lastPitch));
        if (rounding > STEP_MIN) {
            return false;
        }

        double ry = dy / lastYaw;
        double rp = dp / lastPitch;
        if (ry < STEP_RATIO_MIN || ry > STEP_RATIO_MAX) {
            return false;
        }
        return Math.abs(ry - rp) <= AGREE + rounding;
    }

    private boolean isTail() {
        // The whole run must shrink the movement by at least 6%.
        if (Math.exp(logSum) > 0.94) {
            return false;
        }
        double logMean = logSum / run;
        if (factor > 0.0) {
            // The mean log ratio must lie near -0.05 × factor. The tolerance narrows with the run:
            // for run 4 it is 0.04 + 0.5/4 = 0.165.
            return Math.abs(logMean + 0.05 * factor) <= LOG_BASE + LOG_ENDS / run;
        }
        double mean = Math.exp(logMean);
        return mean >= RATIO_LOW && mean <= RATIO_HIGH;
    }

    /** Stima l'input che il filtro avrebbe dovuto ricevere per dare questo movimento. */
    private double inputNeeded(double dy, double dp) {
        // Estimated retention per tick: the measured decay if known, otherwise derived from
        // factor, otherwise 0.7.
        double p = !Double.isNaN(decay)
                ? decay - 0.08
                : (factor > 0.0 ? Math.exp(-0.05 * factor) - 0.08 : 0.7);
        // The clamp keeps 1 - p at 0.01 or more, so the division below stays bounded.
        p = Math.max(0.5, Math.min(0.99, p));
        // Inverts out = p·prev + (1-p)·in. For example, p 0.7, previous 10 and now 8 give (8 - 7)
        // / 0.3 ≈ 3.3.
        double inYaw = (dy - p * lastYaw) / (1.0 - p);
        double inPitch = (dp - p * lastPitch) / (1.0 - p);
        return Math.max(Math.abs(inYaw), Math.abs(inPitch));
    }

    private void resetRun() {
        run = 0;
        logSum = 0.0;
    }

    private void end() {
        cinematicUntil = 0L;
        needTail = true;
        resetRun();
    }

    public boolean isCinematic() {
        return Clock.millis() < cinematicUntil;
    }

    public String describe() {
        String why;
        // The known reasons are stored as fixed keys and translated only here; other reasons, such
        // as "input N°", are shown as they are.
        switch (reason) {
            case "tail": why = Lang.t("coda del filtro", "filter tail"); break;
            case "dead stop": why = Lang.t("fermata secca", "dead stop"); break;
            case "-": why = Lang.t("mai vista", "never seen"); break;
            default: why = reason;
        }
        String decayText = Double.isNaN(decay) ? "" : String.format(Locale.ROOT, ", %.3f/tick", decay);
        return (isCinematic() ? Lang.t("si'", "on") : Lang.t("no", "off")) + " (" + why + decayText + ")";
    }

    public String getReason() {
        return reason;
    }
}
