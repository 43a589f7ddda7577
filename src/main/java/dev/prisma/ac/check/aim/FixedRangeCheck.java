package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Aim.FIXEDRANGE — un aggancio del bersaglio che comincia o finisce sempre alla stessa
 * distanza.
 *
 * A ogni tick giudicato si segue il bersaglio attaccato (in combattimento) o quello piu'
 * vicino al mirino entro engageDistance, e si registra se il mirino e' sulla sua scatola e a
 * che distanza. Lock trasforma la sequenza in eventi di inizio e fine aggancio; Series tiene
 * le ultime distanze di ciascun tipo e cerca la fascia larga width che ne contiene di piu'.
 * Scatta se la fascia ne contiene almeno cluster e se il bersaglio stava in quella fascia in
 * non piu' di maxShare dei tick giudicati fra minRange e maxRange (Occupancy).
 *
 * Config (default):
 *  - Aim.FIXEDRANGE.lockTicks (8)       tick sul bersaglio perche' sia un aggancio
 *  - Aim.FIXEDRANGE.offTicks (5)        tick fuori dal bersaglio perche' l'aggancio sia finito
 *  - Aim.FIXEDRANGE.trendTicks (3) / trendMin (0.05 blocchi) — variazione minima della
 *    distanza rispetto a trendTicks tick prima del bordo
 *  - Aim.FIXEDRANGE.minRange / maxRange / engageDistance (3 / 8 / 8 blocchi)
 *  - Aim.FIXEDRANGE.window (12)         eventi tenuti per tipo
 *  - Aim.FIXEDRANGE.width (0.5 blocchi) ampiezza della fascia
 *  - Aim.FIXEDRANGE.cluster (8)         eventi minimi nella stessa fascia
 *  - Aim.FIXEDRANGE.maxShare (0.33)     quota massima di tick del bersaglio nella fascia
 *  - Aim.FIXEDRANGE.memoryMs (1800000)  memoria di eventi e occupazione
 *  - Aim.FIXEDRANGE.gapMs (400)         pausa fra tick che azzera l'aggancio
 *  - Aim.FIXEDRANGE.combatWindow (3000), mobs (1), grow (0.1)
 */
public final class FixedRangeCheck extends Check {

    static final int MAX_WINDOW = 64;

    private final ClientEntityView view;
    private boolean moveSeen;
    private double eyeX, eyeY, eyeZ;
    private long lastTickMs;

    // Cambiare bersaglio azzera l'aggancio.
    private int target = Integer.MIN_VALUE;
    private final Lock lock = new Lock();
    private final Series starts = new Series();
    private final Series ends = new Series();
    private final Occupancy occupancy = new Occupancy();

    // Per i test: se settato riceve ogni riga di traccia, scattata o no.
    public static volatile Consumer<String> testTrace;
    // Per i test: chiamato a ogni tick giudicato, non solo agli scatti.
    public static volatile Runnable testJudged;

    public FixedRangeCheck(PlayerData data, ClientEntityView view) {
        super(data, "Aim", "fixedrange");
        this.view = view;
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case MOVE:
                // Only the first MOVE of a tick sets the eye. Later moves in the same tick are
                // ignored.
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeY = data.getLastY() + eyeHeight();
                    eyeZ = data.getLastZ();
                }
                break;
            case TICK_END:
            case PACKET_TICK:
                try {
                    endTick();
                    // A PACKET_TICK with value 0 is still judged first. Only afterwards is the
                    // lock and target dropped.
                    if (signal.getValue() == 0 && signal.getType() == PacketSignal.Type.PACKET_TICK) {
                        forget();
                    }
                } finally {
                    // Done in finally so that the next tick takes a fresh eye position even if
                    // endTick throws.
                    moveSeen = false;
                }
                break;
            default:
                break;
        }
    }

    private double eyeHeight() {
        // A non-positive scale falls back to 1.0. For example, a sneaking player with scale 0.5
        // has eyes 0.635 above the feet.
        double scale = data.getContext().attrScale > 0 ? data.getContext().attrScale : 1.0;
        return (data.getContext().packetSneaking ? 1.27 : 1.62) * scale;
    }

    /** Azzera l'aggancio in corso e il bersaglio seguito. */
    private void forget() {
        lock.reset();
        target = Integer.MIN_VALUE;
    }

    private void endTick() {
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY() + eyeHeight();
            eyeZ = data.getLastZ();
        }
        long now = Clock.millis();
        long gap = now - lastTickMs;
        // lastTickMs starts at 0, so the first tick always sees a huge gap and only forgets.
        lastTickMs = now;
        // Dopo una pausa o su un tick non giudicabile si riparte da zero.
        if (gap > (long) setting("gapMs", 400) || !judgeable()) {
            forget();
            return;
        }

        double[] look = look();
        if (look == null) {
            forget();
            return;
        }
        int targetId = (int) look[0];
        if (targetId != target) {
            // Only the lock is reset. Series and occupancy keep the distances recorded against
            // earlier targets.
            lock.reset();
            target = targetId;
        }
        Runnable judged = testJudged;
        if (judged != null) judged.run();

        long memoryMs = (long) setting("memoryMs", 1800000);
        // Every judged tick is counted, even outside [minRange, maxRange]. share() only compares
        // counts inside that interval.
        occupancy.add(look[2], now, memoryMs);

        int event = lock.tick(look[1] != 0,
                look[2],
                (int) setting("lockTicks", 8),
                (int) setting("offTicks", 5),
                (int) setting("trendTicks", 3),
                setting("trendMin", 0.05));
        if (event == Lock.NONE) return;

        double range = lock.value();
        double minRange = setting("minRange", 3.0);
        double maxRange = setting("maxRange", 8.0);
        // Gli eventi fuori da [minRange, maxRange] non contano.
        if (range < minRange || range > maxRange) return;

        boolean start = event == Lock.START;
        Series series = start ? starts : ends;
        series.add(range, now, (int) setting("window", 12), memoryMs);
        double width = setting("width", 0.5);
        int best = series.largest(width);

        trace("&7fixedrange " + (start
                ? Lang.t("inizio aggancio", "lock start")
                : Lang.t("fine aggancio", "lock end"))
                + Lang.t(" a ", " at ") + MathUtil.round(range, 2)
                + Lang.t(" blocchi, ", " blocks, ")
                + best + "/" + series.size()
                + Lang.t(" nella stessa fascia", " in the same band"));
        if (best < (int) setting("cluster", 8)) return;

        // low and high come from the largest() call just above. The band is centred on them but is
        // always width wide. For example, low 4.1 and high 4.5 give a band of 4.05 to 4.55.
        double centre = (series.low() + series.high()) / 2.0;
        double share = occupancy.share(centre - width / 2.0, centre + width / 2.0,
                minRange, maxRange);
        trace("&7fixedrange " + Lang.t("fascia ", "band ")
                + MathUtil.round(centre - width / 2.0, 2) + "-"
                + MathUtil.round(centre + width / 2.0, 2)
                + Lang.t(": il bersaglio c'era nel ", ": the target was in it in ")
                + Math.round(100.0 * share)
                + Lang.t("% dei tick giudicati fra minRange e maxRange", "% of the judged ticks between minRange and maxRange"));
        // Se il bersaglio stava spesso in quella fascia, la distanza ricorrente si spiega da sola.
        if (share > setting("maxShare", 0.33)) return;

        String info = (start
                ? Lang.t("l'aggancio parte sempre alla stessa distanza: ",
                         "the lock always starts at the same distance: ")
                : Lang.t("l'aggancio molla sempre alla stessa distanza: ",
                         "the lock always lets go at the same distance: "))
                + best + Lang.t(" degli ultimi ", " of the last ") + series.size()
                + Lang.t(" fra ", " between ") + MathUtil.round(series.low(), 2)
                + Lang.t(" e ", " and ") + MathUtil.round(series.high(), 2)
                + Lang.t(" blocchi, il bersaglio in quella fascia nel ",
                         " blocks, the target in that band in ")
                + Math.round(100.0 * share)
                + Lang.t("% dei tick", "% of the ticks");
        // Dopo lo scatto la serie riparte vuota.
        series.clear();
        fail(info);
    }

    /** Il piu' vicino al mirino fra giocatore e mob: vince il valore minore in [1]; a parita'
     * quello con il valore minore in [2]. Se uno dei due e' null si ritorna l'altro. */
    public static double[] closer(double[] player, double[] mob) {
        if (player == null || mob == null) return player == null ? mob : player;
        // Ties are within 1e-9. The mob wins a tie only with a strictly smaller [2].
        boolean same = Math.abs(player[1] - mob[1]) <= 1.0E-9;
        return mob[1] < player[1] && !same || same && mob[2] < player[2] ? mob : player;
    }

    /**
     * Il bersaglio da seguire: in combattimento l'ultimo attaccato (senza mobs solo se e' un
     * giocatore); fuori combattimento quello piu' vicino al mirino entro engageDistance.
     *
     * @return {id, 1 se il mirino e' sul bersaglio altrimenti 0, distanza} o null.
     */
    private double[] look() {
        if (!view.isAcking()) return null;
        float yaw = data.getRotation().getX();
        float pitch = data.getRotation().getY();
        boolean combat = data.isInCombat((long) setting("combatWindow", 3000));
        double engage = setting("engageDistance", 8.0);
        boolean mobs = setting("mobs", 1.0) != 0;
        int id;
        if (combat) {
            id = data.getLastAttackedEntityId();
            // Con mobs spento si segue solo un giocatore.
            if (!mobs && !view.isPlayer(id)) return null;
        } else {
            // Fuori combattimento: il giocatore piu' vicino al mirino e, se abilitato, anche il
            // mob; vince il piu' vicino (closer). Con engageDistance a zero non si guarda nulla.
            if (engage <= 0) return null;
            double[] near = view.nearestToCrosshair(eyeX, eyeY, eyeZ, yaw, pitch, engage);
            if (mobs) near = closer(near, view.nearestMobToCrosshair(eyeX, eyeY, eyeZ, yaw, pitch, engage));
            if (near == null) return null;
            id = (int) near[0];
        }
        // A missing position or box ends the tick with no target, which makes endTick forget the
        // lock.
        double[] pos = view.displayCenter(id);
        double[] box = pos == null ? null : view.boxDims(id);
        if (box == null) return null;
        double[] eye = {eyeX, eyeY, eyeZ};
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        // Yaw 0 and pitch 0 give (0, 0, 1). Positive pitch looks down, and pitch 90 gives (0, -1,
        // 0).
        double[] sight = {-Math.sin(yawRad) * Math.cos(pitchRad),
                -Math.sin(pitchRad),
                Math.cos(yawRad) * Math.cos(pitchRad)};
        double[] verdict = judge(eye, sight, pos, box[0], box[1], setting("grow", 0.10));
        // Fuori combattimento il bersaglio deve restare entro engageDistance.
        if (!combat && verdict[1] > engage) return null;

        return new double[]{id, verdict[0], verdict[1]};
    }

    /**
     * Per le due posizioni in {@code center} (indici 0 e 4): la distanza minima dall'occhio
     * alla scatola e se la direzione di vista colpisce la scatola allargata di {@code grow}.
     *
     * @return {1 se sul bersaglio altrimenti 0, distanza minima}
     */
    public static double[] judge(double[] eye, double[] sight, double[] center,
                                 double width, double height, double grow) {
        boolean on = false;
        double distance = Double.MAX_VALUE;
        double half = width / 2.0;
        // Checks indices 0 and 4 only. distance is the smaller of the two, and on is true if
        // either grown box is hit.
        for (int c = 0; c <= 4; c += 4) {
            double[] lo = {center[c] - half, center[c + 1], center[c + 2] - half};
            double[] hi = {center[c] + half, center[c + 1] + height, center[c + 2] + half};
            double d2 = 0;
            for (int a = 0; a < 3; a++) {
                // Zero on every axis where the eye lies inside the box's span, so an eye inside
                // the box gives distance 0.
                double d = Math.max(0.0, Math.max(lo[a] - eye[a], eye[a] - hi[a]));
                d2 += d * d;
            }
            distance = Math.min(distance, Math.sqrt(d2));
            if (on) continue;
            double[] glo = {lo[0] - grow, lo[1] - grow, lo[2] - grow};
            double[] ghi = {hi[0] + grow, hi[1] + grow, hi[2] + grow};
            on = ClientEntityView.angleToBox(eye, sight, glo, ghi) == 0.0;
        }
        return new double[]{on ? 1.0 : 0.0, distance};
    }

    private boolean judgeable() {
        boolean clock = (data.supportsTickEnd() && data.isModernClient())
                || (data.isPacketTickClient() && data.hasTickClock()
                    && data.isTickViewSettled());
        if (!isEnabled() || !clock || data.isBedrockClient()) return false;
        return !data.viewTurnedByServer() && !data.isInVehicle() && !data.isGliding()
                && !data.isSpectator()
                && !data.getCinematic().isCinematic()
                && !data.getContext().riptiding;
    }

    private void trace(String message) {
        data.debug(message);
        Consumer<String> sink = testTrace;
        if (sink != null) sink.accept(message);
    }

    /**
     * Lo stato dell'aggancio sul bersaglio: serie di tick con il mirino sopra e serie fuori.
     * START quando una serie sopra arriva a lockTicks dopo almeno offTicks fuori, con la
     * distanza di partenza scesa di oltre trendMin rispetto a trend tick prima; END quando una
     * serie fuori arriva a offTicks dopo almeno lockTicks sopra, con la distanza in salita di
     * oltre trendMin.
     */
    public static final class Lock {
        public static final int NONE = 0;
        public static final int START = 1;
        public static final int END = 2;

        private static final int RING = 16;

        private final double[] recent = new double[RING]; // ultime distanze, per misurare il trend
        private int head;
        private int seen;
        private int onRun;
        private int offRun;
        private int before;       // lunghezza della serie opposta prima di quella in corso
        private double first;     // distanza al primo tick della serie in corso
        private double lastBefore = Double.NaN; // ultima distanza della serie precedente
        private double base = Double.NaN; // distanza trend tick prima dell'inizio della serie
        private double value = Double.NaN;

        /**
         * value and first are left alone. value is only read after an event has set it.
         */
        public void reset() {
            head = 0;
            seen = 0;
            onRun = 0;
            offRun = 0;
            before = 0;
            lastBefore = Double.NaN;
            base = Double.NaN;
        }

        /**
         * @param lock       se il mirino e' sul bersaglio in questo tick
         * @param distance   distanza dal bersaglio
         * @param lockTicks  serie minima sul bersaglio per contare l'aggancio
         * @param offTicks   serie minima fuori dal bersaglio per contare la fine
         * @param trendTicks tick all'indietro per misurare il trend
         * @param trendMin   variazione minima della distanza
         * @return NONE, START o END
         */
        public int tick(boolean lock, double distance, int lockTicks, int offTicks,
                        int trendTicks, double trendMin) {
            // Clamped to 1..15 so that ago(trend) stays within the 16-slot ring without wrapping
            // onto the current tick.
            int trend = Math.max(1, Math.min(RING - 1, trendTicks));
            recent[head] = distance;
            head = (head + 1) % RING;
            if (seen < RING) seen++;
            // All'inizio di una nuova serie si fissano i riferimenti per il bordo.
            if (lock ? onRun == 0 : offRun == 0) {
                before = lock ? offRun : onRun;
                first = distance;
                // The previous tick is the last one of the run that just ended. For END this is
                // the last on-target distance.
                lastBefore = seen >= 2 ? ago(1) : Double.NaN;
                // Stays NaN until more than trend ticks are stored. Every comparison with NaN is
                // false, so no event fires that early.
                base = seen > trend ? ago(trend) : Double.NaN;
                onRun = 0;
                offRun = 0;
            }
            if (lock) {
                onRun++;
                // Uses == rather than >= so that each run fires at most once. For example, base
                // 5.0 with trendMin 0.05 needs a first below 4.95, meaning the distance was
                // closing.
                if (onRun == Math.max(1, lockTicks) && before >= Math.max(1, offTicks)
                        && first < base - trendMin) {
                    value = first;
                    return START;
                }
            } else {
                offRun++;
                if (offRun == Math.max(1, offTicks) && before >= Math.max(1, lockTicks)
                        && first > base + trendMin) {
                    value = lastBefore;
                    return END;
                }
            }
            return NONE;
        }

        /** Distanza dell'ultimo evento: la partenza per START, l'ultima distanza agganciata
         * per END. */
        public double value() { return value; }

        /** Distanza di {@code ticks} tick prima dell'ultima registrata. */
        private double ago(int ticks) {
            return recent[Math.floorMod(head - 1 - ticks, RING)];
        }
    }

    /** Le ultime distanze registrate, al massimo {@code window} e non piu' vecchie di
     * {@code maxAge}, con la fascia che ne contiene di piu'. */
    public static final class Series {
        private final double[] values = new double[MAX_WINDOW];
        private final long[] times = new long[MAX_WINDOW];
        private int size;
        private double low;
        private double high;

        public void add(double value, long now, int window, long maxAge) {
            // A window outside 1..64 is clamped. The arrays never hold more than MAX_WINDOW.
            int keep = Math.max(1, Math.min(MAX_WINDOW, window));
            // Scarta dalla testa le voci in eccesso rispetto a keep e quelle troppo vecchie.
            int drop = 0;
            // Entries are in time order, so dropping from the head removes the oldest. It stops at
            // the first one that is both young and within keep. After adding, size never exceeds
            // keep.
            while (drop < size && (size - drop >= keep
                    || maxAge > 0 && now - times[drop] > maxAge)) drop++;
            if (drop > 0) {
                System.arraycopy(values, drop, values, 0, size - drop);
                System.arraycopy(times, drop, times, 0, size - drop);
                size -= drop;
            }
            values[size] = value;
            times[size] = now;
            size++;
        }

        public int largest(double width) {
            double[] sorted = Arrays.copyOf(values, size);
            Arrays.sort(sorted);
            int best = 0;
            int left = 0;
            for (int right = 0; right < sorted.length; right++) {
                while (sorted[right] - sorted[left] > width) left++;
                if (right - left + 1 > best) {
                    best = right - left + 1;
                    low = sorted[left];
                    high = sorted[right];
                }
            }
            return best;
        }

        public int size() { return size; }
        public double low() { return low; }
        public double high() { return high; }
        /**
         * Keeps low and high. They are refreshed by the next largest() that finds at least one
         * value.
         */
        public void clear() { size = 0; }
    }

    /**
     * Istogramma delle distanze dei tick giudicati, in bin da BIN blocchi. Due meta' si
     * alternano ogni mezza memoria; oltre la memoria intera si azzera tutto.
     */
    public static final class Occupancy {
        static final double BIN = 0.05;
        /**
         * 320 bins of 0.05 cover 0 to 16 blocks. Distances outside that range are not counted.
         */
        static final int BINS = 320;

        private int[] current = new int[BINS];
        private int[] older = new int[BINS];
        private long since = Long.MIN_VALUE;

        public void add(double distance, long now, long maxAge) {
            if (since == Long.MIN_VALUE) {
                since = now;
            } else if (maxAge > 0 && now - since >= maxAge) {
                Arrays.fill(current, 0);
                Arrays.fill(older, 0);
                since = now;
            } else if (maxAge > 0 && now - since >= Math.max(1L, maxAge / 2L)) {
                int[] rottata = older;
                older = current;
                Arrays.fill((current = rottata), 0);
                since = now;
            }
            int bin = (int) Math.floor(distance / BIN);
            if (bin >= 0 && bin < BINS) current[bin]++;
        }

        public double share(double from, double to, double low, double high) {
            long all = count(low, high);
            // Returns 0 when no in-range tick is recorded, which lets the flag through. The band
            // is clipped to [low, high].
            return all == 0 ? 0.0 : (double) count(Math.max(from, low), Math.min(to, high)) / all;
        }

        private long count(double from, double to) {
            // The epsilons make a band edge that falls exactly on a bin boundary behave
            // consistently. From 4.05 includes bin 81, while to 4.55 stops at bin 90, leaving out
            // the bin that starts at 4.55.
            int a = Math.max(0, (int) Math.floor(from / BIN + 1.0E-9));
            int b = Math.min(BINS - 1, (int) Math.floor(to / BIN - 1.0E-9));
            long sum = 0;
            for (int i = a; i <= b; i++) sum += current[i] + older[i];
            return sum;
        }
    }
}
