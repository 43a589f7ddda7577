package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.math.Vec2f;
import dev.prisma.ac.util.Clock;

import java.util.List;

/**
 * Back tracking.
 *
 * A) Il colpo non cade su nessuna hitbox che il client vede ora, ma su una
 *    posizione vecchia del bersaglio.
 * B) Dopo un colpo il client resta a lungo senza rispondere ai PING, o li
 *    conferma molto piu tardi del solito a riposo.
 */
public final class BacktrackCheck extends Check {
    private final ClientEntityView view;

    public BacktrackCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "backtrack");
        this.view = view;
    }

    public void onAck(long sentNanos) {
        // Only move forward, so a late ack for an older PING never makes the view look younger.
        if (sentNanos > ackedSentNanos) ackedSentNanos = sentNanos;
        long now = Clock.millis();
        // Record the finished streak before resetting it, and only when at rest with no chunk or
        // server lag to explain the silence. This keeps the idle baseline free of legitimate
        // pauses.
        if (resting(now) && explainable(now) == null) { idleStreaks.add(ticksNoPong); }
        ticksNoPong = 0;
    }

    /** Niente colpi ne knockback da almeno idleAfterMs: solo allora si misura il tono a riposo. */
    private boolean resting(long now) {
        long idle = (long) setting("idleAfterMs", 5000);
        return now - lastHitAt > idle && now - lastKnockbackAt > idle;
    }

    private int attackedThisTick = Integer.MIN_VALUE; // target del colpo del tick corrente
    private boolean moveSeen;                         // posizione degli occhi gia presa in questo tick
    private double eyeX, eyeY, eyeZ;

    // Stato sneak e tick dell'ultimo cambio
    private long lastSneakChangeTick = -1000L;
    private boolean sneaking;

    // Toccati dal thread di rete
    private volatile long ackedSentNanos;  // timbro del PING piu recente confermato dal client
    private volatile long lastPingNanos;   // timbro dell'ultimo PING inviato
    private volatile long lastHeavyAt;     // ultimo pacchetto pesante: pausa legittima del client
    private final Ring idle = new Ring(600); // ritardo della vista a riposo
    private final Ring idleStreaks = new Ring(300); // tick senza risposta ai PING a riposo
    private final Ring tickGaps = new Ring(20);     // intervalli tra i TICK_END del client
    private long lastTickEndAt;             // ultimo TICK_END del client
    private int ticksNoPong;               // TICK_END dall'ultimo ack
    private volatile long serverLagAt = -100000L; // ultimo lag del server rilevato tra due PING
    private volatile long lastHitAt = -100000L;
    private volatile long lastKnockbackAt = -100000L;

    /** Finestra di tick dopo un colpo o un knockback. */
    private static final class HoldWindow {
        boolean open;
        int left, maxStreak;
        boolean spoiled;                    // un tick non utilizzabile invalida la finestra
        final Ring delays = new Ring(40);   // ritardi della vista durante la finestra
        int windows, held;
        String lastReason = "";
    }

    private final HoldWindow hitWindow = new HoldWindow(); // dopo un colpo
    private final HoldWindow kbWindow = new HoldWindow();  // dopo un knockback
    private volatile boolean knockbackPending; // la finestra del knockback si apre al prossimo TICK_END

    // Buffer dei controlli A e B
    private double bufferA, bufferB;

    // Statistiche per il comando
    private int staleHits, cleanHits;
    private int lastStaleAgeTicks;

    public void onKnockback() {
        lastKnockbackAt = Clock.millis();
        knockbackPending = true;
    }

    /** Ogni PING mandato: un intervallo troppo lungo dal precedente segna lag del server. */
    public void onPingSent(long nanos) {
        long prev = lastPingNanos;
        if (prev != 0) {
            double gapMs = (nanos - prev) / 1e6;
            // A gap between two sent PINGs larger than serverLagMs marks server lag.
            if (gapMs > setting("serverLagMs", 120)) serverLagAt = Clock.millis();
        }
        lastPingNanos = nanos;
    }

    /** Pacchetto pesante (chunk): il client puo fermarsi legittimamente. */
    public void onHeavyInbound(long millis) {
        lastHeavyAt = millis;
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case ATTACK:
                // Only the first attack of a tick is judged.
                if (attackedThisTick == Integer.MIN_VALUE) attackedThisTick = signal.getValue();
                break;
            case SNEAK_STATE: {
                boolean now = signal.getValue() == 1;
                if (now != sneaking) {
                    sneaking = now;
                    lastSneakChangeTick = data.getClientTick();
                }
                break;
            }
            case MOVE:
                // Later MOVE packets in the same tick do not overwrite the eye position.
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeY = data.getLastY();
                    eyeZ = data.getLastZ();
                }
                break;
            case TICK_END:
                // The finally block clears the per-tick state even if judging throws, so an attack
                // cannot leak into the next tick.
                try {
                    endTick();
                } finally {
                    attackedThisTick = Integer.MIN_VALUE;
                    moveSeen = false;
                }
                break;
            case PACKET_TICK:
                try {
                    endPacketTick();
                } finally {
                    attackedThisTick = Integer.MIN_VALUE;
                    moveSeen = false;
                }
                break;
            default:
                break;
        }
    }

    /** Client senza TICK_END: ogni pacchetto chiude un tick e si giudica solo la geometria. */
    private void endPacketTick() {
        long client = data.getClientTick();
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY();
            eyeZ = data.getLastZ();
        }
        boolean sn = data.getContext().packetSneaking;
        if (sn != sneaking) {
            sneaking = sn;
            lastSneakChangeTick = client;
        }
        int target = attackedThisTick;
        // On this path only geometry is judged. No hold windows or idle samples are collected.
        if (!isEnabled() || target == Integer.MIN_VALUE || !data.isTickViewSettled() // vista non coerente col tick: skip
                || !view.isAcking() || !view.isTracked(target)) return;
        lastHitAt = Clock.millis();
        if (judgeable()) {
            judgeGeometry(target, client);
        }
    }

    private void endTick() {
        long client = data.getClientTick();
        // Senza MOVE nel tick gli occhi restano all'ultima posizione nota.
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY();
            eyeZ = data.getLastZ();
        }
        // Lo sneak dichiarato nei pacchetti prevale.
        boolean sneakNet = data.getContext().packetSneaking;
        if (sneakNet != sneaking) {
            sneaking = sneakNet;
            lastSneakChangeTick = client;
        }
        boolean bt = isEnabled();
        boolean velTiming = data.getVelocityCheck().isLagJudged();
        // Continue if either backtrack or velocity lag judging is on, because both use the same
        // windows and baselines.
        if (!bt && !velTiming || !data.supportsTickEnd() || !view.isAcking()) {
            // Drop a pending knockback here so it cannot open a window on a later tick.
            knockbackPending = false;
            return;
        }
        long now = Clock.millis();
        int target = attackedThisTick;
        boolean colpo = target != Integer.MIN_VALUE && view.isTracked(target);

        // Counted on every judged TICK_END, even when only the velocity timing is on, and reset
        // only by onAck. The knockback window reads this streak too.
        ticksNoPong++; // conteggio anche senza backtrack: lo legge la finestra del knockback
        // Cadenza reale dei TICK_END del client
        if (lastTickEndAt != 0) tickGaps.add(now - lastTickEndAt);
        lastTickEndAt = now;
        double rtt = viewDelayMs();
        String heavy = explainable(now);
        // rtt > 0 excludes the -1 returned before the first ack. Ages of 5 s or more, or ticks
        // with a chunk or server-lag excuse, are not used as samples.
        boolean usableSample = rtt > 0 && rtt < 5000 && heavy == null;
        boolean pureIdle = resting(now);
        if (usableSample) {
            // The baseline takes only ticks with no hit or knockback within idleAfterMs and no hit
            // in this tick.
            if (pureIdle && !colpo) {
                idle.add(rtt);
            }
        }
        // Advance existing windows before opening new ones. openWindow already records this tick's
        // delay, so a window opened below must not be advanced on the same tick or the sample
        // would be counted twice.
        advance(hitWindow, usableSample, rtt);
        advance(kbWindow, usableSample, rtt);
        if (knockbackPending) { // knockback ricevuto: la finestra copre anche il ping del client
            knockbackPending = false;
            // A knockback that arrives while the window is open does not extend or restart it.
            if (velTiming && !kbWindow.open && judgeable()) {
                // Convert the transaction ping in ms to whole ticks, rounding up. For example, 120
                // ms gives ceil(2.4) = 3, so the knockback window lasts 12 + 3 + 2 = 17 ticks.
                int rttT = (int) Math.ceil(Math.max(0, data.getTransactionPing()) / 50.0);
                openWindow(kbWindow, (int) setting("windowTicks", 12) + rttT + 2, usableSample, rtt);
            }
        }
        if (!colpo) return;
        lastHitAt = now;
        if (!bt || !judgeable()) return;
        if (!hitWindow.open) {
            openWindow(hitWindow, (int) setting("windowTicks", 12), usableSample, rtt);
        }
        // Controllo A su ogni colpo
        judgeGeometry(target, client);
    }

    /** False = movimento non giudicabile (teleport, veicolo, volo, liquidi, creativa, pose basse). */
    private boolean judgeable() {
        if (!data.recentlyTeleported() && !data.isInVehicle() && !data.canFlyLegitimately()
                && !data.isGliding() && !data.isInLiquid() && !data.isSpectator()) {
            MovementContext ctx = data.getContext();
            return !ctx.creative && !ctx.riptiding && !ctx.lowPose;
        }
        return false;
    }

    /** Eta della vista (ms), -1 prima del primo ack. */
    private double viewDelayMs() {
        long sent = ackedSentNanos;
        // The age is measured from the send time of the newest confirmed PING, so it covers the
        // round trip plus any time the client held packets.
        return sent == 0 ? -1 : (Clock.nanos() - sent) / 1e6;
    }

    /**
     * Pause che spiegano un silenzio legittimo: pacchetti pesanti (chunk) o lag del server.
     * Null se nessuna, altrimenti l'etichetta della causa.
     */
    private String explainable(long now) {
        if (now - lastHeavyAt < (long) setting("chunkGraceMs", 1500)) return "chunk";
        long lp = lastPingNanos;
        // A PING that is still overdue right now also excuses the silence.
        if (lp != 0 && (Clock.nanos() - lp) / 1e6 > setting("serverLagMs", 120)) return dev.prisma.ac.gui.Lang.t("server in lag", "server lagging");
        if (now - serverLagAt < (long) setting("serverLagGraceMs", 1500)) return dev.prisma.ac.gui.Lang.t("server appena uscito dal lag", "server just recovered from lag");
        return null;
    }

    /** Apre una finestra lunga length tick. */
    private void openWindow(HoldWindow w, int length, boolean usableSample, double rtt) {
        w.open = true;
        w.left = length;
        // A silence that started before the hit or knockback counts toward the window's longest
        // streak.
        w.maxStreak = ticksNoPong; // lo streak in corso conta gia
        w.spoiled = !usableSample;
        w.delays.clear();
        if (usableSample) w.delays.add(rtt);
    }

    /** Avanza la finestra di un tick e la chiude allo scadere. */
    private void advance(HoldWindow w, boolean usableSample, double rtt) {
        if (!w.open) return;
        w.maxStreak = Math.max(w.maxStreak, ticksNoPong);
        if (usableSample) w.delays.add(rtt);
        else w.spoiled = true;
        if (--w.left <= 0) closeWindow(w);
    }

    private void closeWindow(HoldWindow w) {
        w.open = false;
        boolean kb = w == kbWindow;
        // Servono una finestra pulita e abbastanza campioni a riposo per confrontarla
        if (w.spoiled || idle.size() < (int) setting("minIdleSamples", 200)
                || idleStreaks.size() < 50 || w.delays.size() < 6) return;
        double p90 = idle.quantile(0.90);
        double p50 = idle.quantile(0.50);
        // The threshold is two ticks above the p99 idle streak, but never below minStreak. For
        // example, p99 = 4 gives 6. The message prints streakThresh - 2 as the idle maximum.
        int streakThresh = (int) Math.max(setting("minStreak", 5), idleStreaks.quantile(0.99) + 2);
        // Il margine sul ritardo segue la cadenza dei TICK_END del client, almeno un tick.
        double selfPace = Math.max(50, tickGaps.quantile(0.90));
        double delayExcess = w.delays.quantile(0.50) - p90;
        boolean streak = w.maxStreak >= streakThresh;
        boolean delay = delayExcess >= selfPace + setting("delayMargin", 80);
        w.windows++;
        if (streak || delay) {
            w.held++;
            w.lastReason = streak
                    ? w.maxStreak + dev.prisma.ac.gui.Lang.t(" tick senza rispondere ai PING (a riposo al massimo ", " ticks without answering PINGs (at rest at most ") + (streakThresh - 2) + ")"
                    : "+" + Math.round(w.delays.quantile(0.50) - p50) + dev.prisma.ac.gui.Lang.t(" ms di ritardo sul solito", " ms later than usual");
        }
        data.debug("&7" + (kb ? dev.prisma.ac.gui.Lang.t("velocity C: finestra dopo il knockback ", "velocity C: window after the knockback ") : dev.prisma.ac.gui.Lang.t("backtrack B: finestra ", "backtrack B: window ")) + (streak || delay ? dev.prisma.ac.gui.Lang.t("&ctrattenuta", "&cheld") : dev.prisma.ac.gui.Lang.t("&apulita", "&aclean"))
                + dev.prisma.ac.gui.Lang.t(" &8(silenzio ", " &8(silence ") + w.maxStreak + "/" + streakThresh + dev.prisma.ac.gui.Lang.t(" tick, ritardo +", " tick, delay +") + Math.round(delayExcess)
                + "/" + Math.round(selfPace + setting("delayMargin", 80)) + " ms)");
        // Verdetto a blocchi di sampleSize finestre
        int windows = (int) setting("sampleSize", 10);
        // Verdicts come in blocks of sampleSize windows. The counters are reset only after a block
        // is complete.
        if (w.windows < windows) return;
        // Knockback windows hand their block to the velocity check instead of this check's buffer.
        if (kb) {
            data.getVelocityCheck().onLagSample(w.held, w.windows, w.lastReason);
        } else if (w.held >= (int) setting("minHeld", 7)) {
            bufferB++;
            // With maxBuffer 1.5 and reward 0.5, two flagged blocks in a row fail. One clean block
            // in between brings bufferB back to 0.5.
            if (bufferB > setting("maxBuffer", 1.5)) {
                bufferB = 0;
                fail("B: in " + w.held + dev.prisma.ac.gui.Lang.t(" combo su ", " combos out of ") + w.windows + dev.prisma.ac.gui.Lang.t(" il client ha trattenuto i pacchetti del server (", " the client held back the server's packets (") + w.lastReason + ")");
            }
        } else {
            bufferB = Math.max(0, bufferB - setting("reward", 0.5));
        }
        w.windows = 0;
        w.held = 0;
    }

    /** Ring buffer con quantili calcolati a richiesta. */
    private static final class Ring {
        private final double[] values;
        private int count, next;

        Ring(int capacity) {
            values = new double[capacity];
        }

        void add(double value) {
            values[next] = value;
            next = (next + 1) % values.length;
            count = Math.min(count + 1, values.length);
        }

        void clear() {
            count = 0;
            next = 0;
        }

        int size() {
            return count;
        }

        /**
         * An empty ring returns 0. The index is floor(q * (n - 1)), so with 600 values q = 0.9
         * picks the value at index 539. Insertion order does not matter because the copy is
         * sorted.
         */
        double quantile(double q) {
            if (count == 0) return 0;
            double[] copy = java.util.Arrays.copyOf(values, count);
            if (count < values.length) copy = java.util.Arrays.copyOfRange(values, 0, count);
            java.util.Arrays.sort(copy);
            return copy[(int) Math.floor(q * (copy.length - 1))];
        }
    }

    // Controllo A: geometria del colpo
    private void judgeGeometry(int target, long client) {
        List<double[]> boxes = view.candidates().get(target);
        if (boxes == null || boxes.isEmpty()) return;
        MovementContext ctx = data.getContext();
        double sc = ctx.attrScale > 0 ? ctx.attrScale : 1.0;
        double reach = (ctx.attrEntityRange > 0 ? ctx.attrEntityRange : 3.0);
        // Sneak cambiato da poco: si provano entrambe le altezze degli occhi
        double[] baseEyes = client - lastSneakChangeTick <= 3
                ? new double[]{1.62 * sc, 1.27 * sc}
                : new double[]{(sneaking ? 1.27 : 1.62) * sc};
        double[] eyes = dev.prisma.ac.check.CrawlPose.eyes(data, baseEyes, sc);
        Vec2f rot = data.getRotation();
        double[] dir = HitboxMath.look(rot.getX(), rot.getY());
        double eps = setting("offMargin", 0.1);
        // This stays true only if no current hitbox is hit from any eye height.
        boolean visibile = true;
        for (double eyeHei : eyes) {
            double yAll = eyeY + eyeHei;
            for (double[] box : boxes) {
                // Current boxes are grown by offMargin and reach is extended by it, while stale
                // boxes below get no margin. Being lenient toward current boxes and strict toward
                // stale ones favours a clean verdict.
                double t = HitRaycast.rayBoxEntry(eyeX, yAll, eyeZ, dir[0], dir[1], dir[2], grow(box, eps));
                if (t >= 0 && t <= reach + eps) {
                    visibile = false;
                    break;
                }
            }
            if (!visibile) break;
        }
        if (!visibile) {
            // Il colpo prende una hitbox attuale: colpo pulito
            cleanHits++;
            bufferA = Math.max(0, bufferA - setting("rewardA", 0.1));
            return;
        }
        // Cerca la posizione vecchia piu giovane che il colpo prende
        int minAge = (int) setting("minStaleTicks", 2);
        int maxAge = (int) setting("maxStaleTicks", 20);
        int bestAge = -1;
        for (double[] set : view.staleBoxes(target, minAge, maxAge)) {
            // Each stale set holds the age in ticks at index 0 and the box at indices 1 to 6.
            double[] box = java.util.Arrays.copyOfRange(set, 1, 7);
            for (double eyeHei : eyes) {
                double t = HitRaycast.rayBoxEntry(eyeX, eyeY + eyeHei, eyeZ, dir[0], dir[1], dir[2], box);
                if (t < 0 || t > reach) continue;
                int age = (int) set[0];
                if (bestAge < 0 || age < bestAge) bestAge = age;
            }
        }
        // If no stale box is hit either, nothing is counted.
        if (bestAge < 0) return;
        staleHits++;
        lastStaleAgeTicks = bestAge;
        bufferA++;
        // This assumes 50 ms per tick, so an age of 4 ticks prints 200 ms.
        String why = dev.prisma.ac.gui.Lang.t("A: colpo sulla posizione di ", "A: hit on the position from ") + bestAge * 50 + dev.prisma.ac.gui.Lang.t(" ms fa, il client ne mostrava gia' una piu' nuova", " ms ago, the client was already showing a newer one");
        data.debug("&7backtrack " + why + " &8(buffer " + bufferA + ")");
        // With maxBufferA 2 and rewardA 0.1, three stale hits fail. Ten clean hits cancel one
        // stale hit.
        if (bufferA > setting("maxBufferA", 2.0)) {
            bufferA = 0;
            fail(why);
        }
    }

    /**
     * The box is laid out as min x, y, z then max x, y, z. The min corner moves down by e and the
     * max corner moves up by e.
     */
    private static double[] grow(double[] b, double e) {
        return new double[]{b[0] - e, b[1] - e, b[2] - e, b[3] + e, b[4] + e, b[5] + e};
    }

    // Statistiche
    public int[] getKnockbackWindowStats() {
        return new int[]{kbWindow.windows, kbWindow.held};
    }

    public int[] getStats() {
        return new int[]{cleanHits, staleHits, hitWindow.held, hitWindow.windows};
    }

    public double getIdleMedian() {
        return idle.size() < 20 ? -1 : idle.quantile(0.5);
    }

    public int getLastStaleAgeTicks() {
        return lastStaleAgeTicks;
    }
}
