package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * AutoClicker — cinque test sulle cadenze dei click e dei colpi:
 * <ul>
 *   <li><b>A</b> CPS sugli ultimi 20 intervalli: oltre {@code maxCps} &rarr; buffer.</li>
 *   <li><b>B</b> intervalli costanti: ultimi 50 click con deviazione quasi nulla.</li>
 *   <li><b>C</b> ritmo periodico: somme su gruppi di 5 click con deviazione quasi nulla.</li>
 *   <li><b>D</b> distribuzione piatta: curtosi d'eccesso troppo bassa.</li>
 *   <li><b>E</b> attacchi: quasi tutti gli ultimi 12 allo stesso intervallo esatto in tick.</li>
 * </ul>
 */
public final class AutoClickerCheck extends Check {

    /** Pausa massima fra due click (in tick) perch&eacute; l'intervallo venga contato. */
    private static final double STREAK_BREAK = 10.0;

    /** Limiti e ricompensa predefiniti dei buffer. */
    private static final double DEFAULT_LIMIT_B = 5.0;
    private static final double DEFAULT_LIMIT_CD = 8.0;
    private static final double DEFAULT_REWARD = 0.5;

    /* ---------- attacchi (test E) ---------- */

    /** Tick dell'ultimo attacco contato; {@link Long#MIN_VALUE} = nessuno. */
    private long lastAttackTick = Long.MIN_VALUE;
    /** Ultimi intervalli fra colpi, in tick. */
    private final int[] attackIntervals = new int[12];
    private int attackCount;
    private double bufferE;

    /* ---------- contatori di tick ---------- */

    /** Si &egrave; visto il primo tick-end: da quel momento i tick si contano su di essi. */
    private boolean tickEndKnown;
    private long tickCounter;
    /** Tick contati dai {@link PacketSignal.Type#PACKET_TICK}. */
    private long packetTickCounter;

    /* ---------- click (test A-D) ---------- */

    /** Nel tick corrente c'&egrave; stato un USE. */
    private boolean usedThisTick;

    /** Il client sta scavando un blocco. */
    private boolean digging;
    /** Fine scavo, in tick e in millisecondi. */
    private long digEndTick = -1000L;
    private long digEndAt;
    /** Swing da ignorare dopo uno scavo completato. */
    private int delaySwings;
    /** Tipo dell'ultimo segnale ricevuto. */
    private PacketSignal.Type lastSignal;
    /** Swing dovuti ai DROP, da ignorare. */
    private int dropSwings;

    /** Momento del click precedente: tick se ci sono i tick-end, altrimenti millisecondi / 50. */
    private double lastClickTick = Double.NaN;

    /** Ultimi 100 intervalli fra click, in tick (test B-D). */
    private final Deque<Double> intervals = new ArrayDeque<>();
    private int clicksSinceStats;
    /** Ultimi 20 intervalli fra click, per il solo test A. */
    private final Deque<Double> spans = new ArrayDeque<>();
    /** {@link #packetTickCounter} al click precedente. */
    private long lastClickClientTick = Long.MIN_VALUE;

    /** Buffer dei test B, C e D. */
    private double bufferB, bufferC, bufferD;

    public AutoClickerCheck(PlayerData data) {
        super(data, "Combat", "autoclicker");
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        // The previous type is read before it is overwritten, so the SWING branch can tell whether
        // this swing came right after an action that brings its own swing.
        final PacketSignal.Type prev = lastSignal;
        lastSignal = signal.getType();
        // Any signal other than SWING or DROP clears the pending drop swings. They only absorb
        // swings that follow drops without a break.
        if (signal.getType() != PacketSignal.Type.SWING
                && signal.getType() != PacketSignal.Type.DROP) dropSwings = 0;
        switch (signal.getType()) {

            case TICK_END -> {
                tickEndKnown = true;
                tickCounter++;
                usedThisTick = false;
            }

            case PACKET_TICK -> {
                if (signal.getValue() == 0) {
                    /* contatore ripartito: l'attacco precedente non vale pi&ugrave; */
                    lastAttackTick = Long.MIN_VALUE;
                }

                packetTickCounter++;
            }

            case MOVE -> {
                // Without tick-end, a MOVE marks the tick boundary for the USE flag.
                if (!tickEndKnown) usedThisTick = false;
            }

            case USE -> usedThisTick = true;

            case DIG_START -> { digging = true; delaySwings = 0; }

            case DIG_END -> {
                if (signal.getValue() == 1 && digging) {
                    /* scavo completato: i prossimi swing non sono click */
                    delaySwings = 5;
                }

                digging = false;
                // The end time is recorded on every DIG_END, even for an aborted dig, so the swing
                // guard in onSwing applies either way.
                digEndTick = tickCounter;
                digEndAt = Clock.millis();
            }

            // The cap of 4 means a burst of drops never absorbs more than four swings.
            case DROP -> dropSwings = Math.min(dropSwings + 1, 4);

            case SWING -> {
                if (dropSwings > 0) {
                    /* swing del drop */
                    dropSwings--;
                } else if (delaySwings > 0 && !digging && !swingingAction(prev)) {
                    /* swing rimasto dallo scavo */
                    delaySwings--;
                } else onSwing();
            }

            case ATTACK -> onAttackPacket();

            default -> {
            }
        }
    }

    /** Segnali che accompagnano uno swing proprio. */
    private static boolean swingingAction(PacketSignal.Type type) {
        return type == PacketSignal.Type.ATTACK || type == PacketSignal.Type.USE
                || type == PacketSignal.Type.DROP || type == PacketSignal.Type.DIG_START
                || type == PacketSignal.Type.DIG_END;
    }

    /* ---------- test E: intervallo fra attacchi ---------- */

    /**
     * Conta la distanza in tick fra due attacchi (tick-end sui client moderni, altrimenti i tick da pacchetto)
     * e ogni 12 intervalli guarda quanti cadono sullo stesso valore esatto.
     */
    private void onAttackPacket() {
        if (!isEnabled()) return;
        // Test E runs on tick-end counts, or on packet ticks when the client sends them with a
        // tick clock. With neither, it does not run.
        boolean modernEvents = tickEndKnown && data.isModernClient() && data.supportsTickEnd();
        if (!modernEvents && !(data.isPacketTickClient() && data.hasTickClock())) return;
        /* tick non certi: niente intervallo */
        if (!modernEvents && !data.isTickCertain()) {
            // Forgetting the last attack keeps any interval from spanning a stretch where the
            // ticks were uncertain.
            lastAttackTick = Long.MIN_VALUE;
            return;
        }
        final long tick = modernEvents ? tickCounter : packetTickCounter;
        final long last = lastAttackTick;
        // This is updated even when the delta is later rejected, so the next interval is measured
        // from this attack.
        lastAttackTick = tick;
        if (last == Long.MIN_VALUE) return; // primo attacco: nessun intervallo
        final long delta = tick - last;
        // Only deltas from fixedMinInterval (default 10) to 60 ticks inclusive are stored. Others
        // are dropped without resetting anything.
        if (delta < (long) setting("fixedMinInterval", 10D) || delta > 60L) return;

        attackIntervals[attackCount % attackIntervals.length] = (int) delta;
        attackCount++;
        // A verdict comes every 12th stored interval, so each one judges 12 intervals that are all
        // new since the last verdict.
        if (attackCount % attackIntervals.length != 0) return;

        /* moda degli intervalli */
        int modeCount = 0;
        int modeValue = 0;
        for (int value : attackIntervals) {
            int count = 0;
            for (int other : attackIntervals) if (other == value) count++;
            // Strict > keeps the first value reached on ties. With the default fixedMin 11, at
            // least 11 of the 12 must match.
            if (count > modeCount) {
                modeCount = count;
                modeValue = value;
            }
        }

        if (modeCount >= (int) setting("fixedMin", 11D)) {
            // With the defaults (+1, limit 1.5, reward 0.5), two failing batches in a row flag: 1,
            // then 2 > 1.5.
            if ((bufferE += 1.0) > setting("maxBufferE", 1.5D)) {
                bufferE = 0;
                fail("E: " + modeCount + Lang.t(" colpi su "," hits out of ") + attackIntervals.length
                        + Lang.t(" allo stesso intervallo esatto di ", " at the same exact interval of ")
                        + modeValue + Lang.t(" tick (colpo al tick del cooldown, letto dal client)", " ticks (hit on the cooldown tick, read by the client)"));
            }
        } else {
            bufferE = Math.max(0.0, bufferE - setting("rewardE", DEFAULT_REWARD));
        }
    }

    private void onSwing() {
        if (!isEnabled()) return;
        /* swing durante o subito dopo uno scavo, o nello stesso tick di un USE: non &egrave; un click */
        if (digging || usedThisTick || tickEndKnown && tickCounter - digEndTick <= 2
                || Clock.millis() - digEndAt < 150L) return;

        // Without tick-end, time is converted at 50 ms per tick. For example, 1000 ms gives 20.
        final double now = tickEndKnown ? tickCounter : Clock.millis() / 50.0;
        final long clientTick = packetTickCounter;
        boolean fork = !tickEndKnown && data.isPacketTickClient() && data.hasTickClock();
        if (!Double.isNaN(lastClickTick)) {
            final double diff = now - lastClickTick;
            // Gaps over 10 ticks are not recorded, but lastClickTick still moves, so a pause
            // starts a new streak instead of adding a huge interval.
            if (diff <= STREAK_BREAK) {
                /* con i tick da pacchetto si usa la distanza maggiore fra le due misure */
                long tickDelta = fork && lastClickClientTick != Long.MIN_VALUE ? clientTick - lastClickClientTick : -1L;
                // The packet-tick delta replaces the clock gap only if it is at least one tick
                // larger. Clock 0.4 with delta 2 stores 2; clock 1.6 with delta 2 stores 1.6.
                // spans takes the larger of the two whenever a delta is known.
                intervals.addLast(tickDelta >= diff + 1.0 ? (double) tickDelta : diff);
                spans.addLast(tickDelta >= 0 ? Math.max(diff, tickDelta) : diff);
                while (intervals.size() > 100) intervals.removeFirst();
                while (spans.size() > 20) spans.removeFirst();
                clicksSinceStats++;
                evaluate();
            }
        }
        lastClickTick = now;
        lastClickClientTick = clientTick;
    }

    private void evaluate() {
        /* A, CPS */
        if (spans.size() >= 20) {
            double span = 0; int spanSamples = 0;
            for (double diff : spans) { span += diff; spanSamples++; }
            // Intervals are in ticks of 0.05 s. For example, 20 intervals summing 16 ticks last
            // 0.8 s, which is 25 CPS. A zero sum, with all clicks in one tick, counts as 999.
            double cps = span <= 0 ? 999 : spanSamples / (span * 0.05);
            if (cps > setting("maxCps", 20D)) {
                increaseBuffer(0.5, setting("maxBuffer", DEFAULT_LIMIT_B),
                        "A: " + MathUtil.round(cps, 1) + " CPS");
            }
        }

        /* i test statistici girano ogni 25 click */
        if (clicksSinceStats >= 25 && intervals.size() >= 50) {
            clicksSinceStats = 0;
            double[] all = new double[intervals.size()];
            int i = 0;
            for (double diff : intervals) all[i++] = diff;
            // The deque is oldest-first, so the tail holds the 50 most recent intervals.
            double[] recent = Arrays.copyOfRange(all, all.length - 50, all.length);

            /* B, intervalli costanti */
            double average50 = mean(recent); double deviation = Math.sqrt(variance(recent, average50));
            // Buffer A decays on every statistics run, whatever B to D find.
            decreaseBuffer(setting("reward", DEFAULT_REWARD));
            // B: a mean of 5 ticks or less (4 CPS or faster) with standard deviation under
            // minDeviation.
            bufferB = judge(bufferB, average50 <= DEFAULT_LIMIT_B && deviation < setting("minDeviation", 0.2D),
                    2.0, "B", DEFAULT_LIMIT_B,
                    Lang.t("intervalli costanti (media ", "constant intervals (mean ") + MathUtil.round(average50, 2) + Lang.t(" tick, deviazione ", " ticks, deviation ") + MathUtil.round(deviation, 3) + ")");

            // C and D run only once the deque is full at 100.
            if (all.length < 100) return; // C e D solo con 100 intervalli

            double average100 = mean(all);
            double variance100 = variance(all, average100);
            /* C, ritmo periodico: deviazione delle somme su finestre mobili di 5 click */
            final int lag = 5;
            // 100 intervals give 96 overlapping sums of 5.
            double[] sums = new double[all.length - lag + 1];
            for (int base = 0; base < sums.length; base++) {
                double partial = 0; for (int p = 0; p < lag; p++) partial += all[base + p];
                sums[base] = partial;
            }
            double deviationLag = Math.sqrt(variance(sums, mean(sums)));
            bufferC = judge(bufferC, average100 <= 4.0 && deviationLag < setting("minRhythmDeviation", 0.9D),
                    1.5, "C", DEFAULT_LIMIT_CD,
                    Lang.t("ritmo periodico (deviazione su 5 click ", "periodic rhythm (deviation over 5 clicks ") + MathUtil.round(deviationLag, 3) + ")");

            /* D, distribuzione piatta: curtosi d'eccesso, calcolata solo con varianza sufficiente */
            double excessKurtosis = 0;
            // Below this variance, kurtosis stays 0. D's condition also requires the variance, so
            // a near-constant series cannot trip D.
            if (variance100 > 0.05) {
                double fourth = 0;
                for (double diff : all) fourth += (diff - average100) * (diff - average100)
                        * (diff - average100) * (diff - average100);
                fourth /= all.length;
                // A uniform distribution has excess kurtosis -1.2 and a normal one 0, so values
                // under minKurtosis are flatter than uniform.
                excessKurtosis = fourth / (variance100 * variance100) - 3;
            }
            bufferD = judge(bufferD, variance100 > 0.05 && average100 <= 5.0
                            && excessKurtosis < setting("minKurtosis", -1.2D),
                    1.5, "D", DEFAULT_LIMIT_CD,
                    Lang.t("distribuzione piatta (curtosi ", "flat distribution (kurtosis ") + MathUtil.round(excessKurtosis, 2) + ")");
        }
    }

    /** Aggiorna il buffer di un test: scende se il test passa, sale se no; oltre il limite segnala e si azzera. */
    private double judge(double held, boolean signal, double amount, String test,
                         double defaultLimit, String info) {
        // Setting keys are built from the test letter, e.g. "rewardC" and "maxBufferC".
        if (!signal) return Math.max(0.0, held - setting("reward" + test, DEFAULT_REWARD));
        final double limit = setting("maxBuffer" + test, defaultLimit);
        // The cap keeps held at or below three times the limit.
        held = Math.min(held + amount, limit * 3.0);
        data.debug("&7" + getName() + " " + test + " buffer: " + Math.round(held * 100) / 100.0
                + "/" + limit + " " + info);
        if (held > limit) {
            fail(test + ": " + info);
            held = 0;
        }
        return held;
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double value : values) sum += value;
        // An empty array gives NaN. Callers always pass 50 or more values.
        return sum / values.length;
    }

    private static double variance(double[] values, double mean) {
        double sum = 0;
        for (double value : values) sum += (value - mean) * (value - mean);
        return sum / values.length;
    }
}
