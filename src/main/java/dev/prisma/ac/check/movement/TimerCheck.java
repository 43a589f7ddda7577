package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TransactionTracker;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.mitigation.Mitigation;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.util.Clock;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

/**
 * Timer / clock manipulation.
 *
 * The client drives movement from its local clock: one tick worth of movement per 50 ms. A client
 * running faster than real time produces tick packets at a higher rate than 20 per second.
 *
 * Detection — "balance": each tick packet earns 50 ms. The balance is floored at the send time of
 * the newest acknowledged transaction minus a drift allowance (plus any stall catch-up), so lag
 * refills it. A tick packet that pushes the balance past the current time means the client's clock
 * ran ahead of real time.
 */
public final class TimerCheck extends Check {

    /**
     * One client tick is 50 ms, so real time allows 20 tick packets per second.
     */
    private static final long TICK_NANOS = 50_000_000L;

    // ---- Test hooks.
    public static volatile DoubleSupplier testTickRate;
    public static volatile DoubleConsumer testDeficitProbe;

    /** The long-window deficit companion (own config branch, own buffer). */
    private final TimerDeficitCheck deficit;

    /** Start of the measurement window (nanoTime), 0 = not anchored. */
    private long deficitStart;
    /** Tick events counted in the current window. */
    private int deficitTicks;
    /** Ticks credited for stalls between pong arrivals in the current window. */
    private double deficitCredit;
    /** Longest inter-pong gap seen in the current window. */
    private long deficitLastGapNanos;
    /** Pong count already accounted. */
    private long deficitPongsSeen;
    /** Previous tick event (nanoTime). */
    private long deficitLastTick;
    /** No violation until this instant (TPS changes). */
    private long deficitQuietUntil;
    private double deficitBuffer;

    // ---- Balance mode.
    /** Client time (nanoTime) earned by tick packets; Long.MIN_VALUE = not anchored. */
    private long balance = Long.MIN_VALUE;

    /** Tick packets received while no transaction was acknowledged. */
    private int packetsWithoutPong;
    /** Newest acked transaction at the last packet-rate check. */
    private long ackedAtLastPacket;

    /** Excess movements sent within a single client tick, decaying with each tick packet. */
    private double multiBuffer;
    /** Previous tick event (nanoTime), for the frame-stall catch-up. */
    private long lastTickNanos;
    /** Stall credit still to grant, in nanos, decaying one tick per tick event until exhausted. */
    private long catchUpNanos;
    /** Start of the current movement frame (nanoTime), anchored to pong arrivals. */
    private long frameStartNanos;
    /** Pong count at the last frame start; -1 = none yet. */
    private long pongsAtFrameStart = -1;

    public TimerCheck(PlayerData data) {
        super(data, "Movement", "timer");
        this.deficit = new TimerDeficitCheck(data);
    }

    public TimerDeficitCheck deficit() { return deficit; }

    /**
     * A packet carrying several movements in one client tick. Only a sustained excess, beyond the
     * configured buffer, is reported.
     */
    public void onMultipleMoves(int moves) {
        if (!isEnabled()) return;
        // A packet with n movements adds n - 1, so a single movement adds nothing. The buffer
        // drops back to 0 after a report.
        multiBuffer += moves - 1;
        if (multiBuffer > setting("multiMoveBuffer", 3.0)) {
            multiBuffer = 0;
            fail("B: " + moves + Lang.t(" movimenti nello stesso tick del client", " movements in the same client tick"));
        }
    }

    /**
     * Several positions within one tick covering more than the configured distance are handed to
     * the impossible-move mitigation.
     */
    public void onSplitMove(double distance, int moves) {
        if (!isEnabled()) return;
        double distFloor = setting("multiMoveDistance", 1.0);
        if (distance <= distFloor) return;
        Mitigation.impossibleMove(data, this::setting, distance,
                "timer (" + moves + Lang.t(" posizioni in un tick)", " positions in one tick)"), true);
    }

    /** One client tick packet; duplicates are ignored. */
    public void onTickPacket(boolean duplicate) {
        if (!isEnabled() || duplicate) return;
        // Decays by 0.02 per tick packet, so one excess movement takes 50 tick packets to wear
        // off.
        multiBuffer = Math.max(0.0, multiBuffer - 0.02);
        TransactionTracker tx = data.getTransactions();

        // Tick packets keep arriving while many transactions stay unanswered: the client is not
        // replying to the pings.
        long acked = tx.ackedSeq();
        // Any progress in acknowledgements resets the count. Counting starts only while more than
        // 40 sent transactions are still unanswered.
        if (acked != ackedAtLastPacket) {
            ackedAtLastPacket = acked;
            packetsWithoutPong = 0;
        } else if (tx.lastSentSeq() - acked > 40) {
            if (++packetsWithoutPong > (int) setting("maxPacketsWithoutPong", 600.0)) {
                packetsWithoutPong = 0;
                fail(Lang.t("nessuna risposta ai ping (", "no reply to pings (") + (tx.lastSentSeq() - acked) + Lang.t(" in sospeso)", " pending)"));
            }
        }

        long now = Clock.nanos();
        // The first tick packet has no previous one, so it gives gap 0 and earns no stall credit.
        long gap = lastTickNanos == 0 ? 0 : now - lastTickNanos;
        lastTickNanos = now;

        // Movement frames: frame boundaries come from pong arrivals; the gap covers the whole frame.
        long pongs = tx.pongCount();
        if (pongs != pongsAtFrameStart) {
            pongsAtFrameStart = pongs;
            // When a new pong starts a frame, the gap widens to cover the whole previous frame. A
            // stall spread over several tick packets still counts as one long gap.
            if (frameStartNanos != 0) gap = Math.max(gap, now - frameStartNanos);
            frameStartNanos = now;
        }

        // A gap of three ticks or more is a stall: grant catch-up credit, bounded by maxCatchUpTicks.
        if (gap >= 150_000_000L) {
            // A negative setting is clamped to 0. With the default of 10 the credit is capped at
            // 500 ms: a 400 ms gap gives 400 ms, a 2 s gap gives 500 ms.
            long maxCatchUp = (long) Math.max(0.0, setting("maxCatchUpTicks", 10)) * TICK_NANOS;
            catchUpNanos = Math.min(gap, maxCatchUp);
        }
        // Drops the anchor so the next usable packet restarts at the floor. The catch-up credit
        // still decays one tick, so it does not pile up while judging is paused.
        if (!tx.isWorking() || tx.ackedSentNanos() == 0 || data.recentlyTeleported()) {
            balance = Long.MIN_VALUE;
            catchUpNanos = Math.max(0, catchUpNanos - TICK_NANOS);
            return;
        }

        // Example: driftMs 120 and 200 ms of catch-up put the floor 320 ms before the send time of
        // the newest acknowledged transaction.
        long drift = (long) (setting("driftMs", 120) * 1_000_000d) + catchUpNanos;
        long floor = tx.ackedSentNanos() - drift;
        // Decays only after the drift is computed, so this packet still gets the full credit.
        catchUpNanos = Math.max(0, catchUpNanos - TICK_NANOS);
        if (balance == Long.MIN_VALUE) balance = floor;

        balance += TICK_NANOS;
        // Example: a balance 20 ms behind now, plus 50 ms, is 30 ms ahead. The increment is
        // undone, so the flagged packet earns nothing and the balance stays at or below now.
        if (balance > now) {
            double aheadMs = (balance - now) / 1e6;
            increaseBuffer(1, setting("maxBuffer", 10.0), Lang.t("anticipo=", "ahead=") + MathUtil.round(aheadMs, 1) + "ms");
            balance -= TICK_NANOS;
        } else {
            decreaseBuffer(setting("reward", 0.005));
        }
        balance = Math.max(balance, floor); // the balance never falls below the floor, so slow periods bank no credit
    }

    /** Each server tick end feeds the deficit window. */
    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (signal.getType() == PacketSignal.Type.TICK_END) onDeficitTick();
    }

    /**
     * Deficit window: counts tick events against the time elapsed between acknowledged pongs. The
     * window resets on long gaps, teleports, a non-working tracker, unsupported clients, a changing
     * server tick rate or oversized pong blocks.
     */
    private void onDeficitTick() {
        long now = Clock.nanos();
        long lastTick = deficitLastTick;
        deficitLastTick = now;
        TransactionTracker tx = data.getTransactions();
        long pongs = tx.pongCount();
        long maxGap = (long) (deficit().value("maxGapMs", 1000) * 1_000_000d);

        // A server rate away from 20 TPS silences judging for two seconds.
        double rate = serverTickRate();
        // Each off-rate tick pushes the quiet period forward, so judging resumes 2 s after the
        // rate returns to 20.
        if (Math.abs(rate - 20.0) > 0.01) deficitQuietUntil = now + 2_000_000_000L;

        if (!deficit().active() || data.getClientProtocol() < 768 || data.isBedrockClient()
                || !tx.isWorking() || data.recentlyTeleported() || now < deficitQuietUntil
                || (lastTick != 0 && now - lastTick > maxGap)
                || pongs - deficitPongsSeen > 60) {
            // Pongs seen while the window is reset are marked as accounted, so they are never
            // credited later.
            deficitStart = 0;
            deficitPongsSeen = pongs;
            return;
        }

        if (pongs != deficitPongsSeen) {
            onDeficitPongs(tx, pongs, maxGap);
        }
        // Ticks count only while a window is anchored.
        if (deficitStart != 0) deficitTicks++;
    }

    /**
     * Accounts newly arrived pongs: gaps between arrivals beyond the catch-up allowance are credited
     * as ticks; a gap above maxGap or an anchor mismatch resets the window.
     */
    private void onDeficitPongs(TransactionTracker tx, long pongs, long maxGap) {
        long catchUp = (long) Math.max(0.0, setting("maxCatchUpTicks", 10)) * TICK_NANOS;
        double credit = 0;
        long gap = 0;
        boolean broken = false;
        for (long p = deficitPongsSeen; p < pongs; p++) {
            long arrival = tx.pongArrivalNanos(p);
            long previous = tx.pongArrivalNanos(p - 1);
            // A zero arrival time means unknown, and that lap is skipped.
            if (arrival == 0 || previous == 0) continue;
            final long lap = arrival - previous;
            broken |= lap > maxGap;
            gap = Math.max(gap, lap);
            // Only stall time beyond the catch-up allowance becomes ticks. Example: an 800 ms lap
            // with a 500 ms allowance credits 300 / 50 = 6 ticks.
            credit += Math.max(0, lap - catchUp) / 5e7;
        }
        deficitPongsSeen = pongs;
        long anchor = tx.ackedArrivalNanos();
        // The window is anchored only when the acknowledged arrival is the newest pong's arrival.
        if (broken || anchor != tx.pongArrivalNanos(pongs - 1)) {
            deficitStart = 0;
            deficitLastGapNanos = gap;
            return;
        }
        if (deficitStart != 0) {
            long window = tx.ackedSentNanos() - deficitStart;
            // Windows shorter than windowMs only accumulate credit; judging waits for a full
            // window.
            if (window < (long) (deficit().value("windowMs", 8000) * 1_000_000d)) {
                deficitCredit += credit;
                deficitLastGapNanos = gap;
                return;
            }
            judgeDeficit(window, Math.max(gap, deficitLastGapNanos));
        }
        // The next window starts at this anchor and inherits this batch's credit.
        deficitStart = anchor;
        deficitTicks = 0;
        deficitCredit = credit;
        deficitLastGapNanos = gap;
    }

    private void judgeDeficit(long windowNanos, long lastGapNanos) {
        // Example: an 8 s window expects 160 ticks. With minRatio 0.98 the slack is 3.2, the
        // larger value over slackTicks 3. A 100 ms gap adds 2 ticks, for a margin of 5.2, so fewer
        // than 154.8 ticks done is flagged.
        double expected = windowNanos / 5e7;
        double done = deficitTicks + deficitCredit;
        double frameSlack = expected * (1 - deficit().value("minRatio", 0.98));
        double claimMargin = Math.max(deficit().value("slackTicks", 3), frameSlack) + lastGapNanos / 5e7;
        double missing = expected - done;
        DoubleConsumer probe = testDeficitProbe;
        // A positive value passed to the probe means this window is flagged.
        if (probe != null) probe.accept(missing - claimMargin);
        if (missing <= claimMargin) {
            // A clean window removes 0.25 by default, so flagged windows must recur to reach a
            // report.
            deficitBuffer = Math.max(0, deficitBuffer - deficit().value("decay", 0.25));
            return;
        }
        deficitBuffer++;
        String info = "C: " + deficitTicks + "/" + Math.round(expected) + " tick in "
                + MathUtil.round(windowNanos / 1e9, 1) + " s (<= " + MathUtil.round(done / expected, 2) + "x)";
        data.debug("&7timerdeficit buffer: " + MathUtil.round(deficitBuffer, 2) + " " + info);
        // With the default of 2, the third flagged window in a row reports.
        if (deficitBuffer > deficit().value("maxBuffer", 2.0)) {
            deficitBuffer = 0;
            deficit().report(info + Lang.t(", meno tick del tempo trascorso", ", fewer ticks than the time elapsed"));
        }
    }

    /** The server tick rate from the platform, else the test hook, else 20. */
    private static double serverTickRate() {
        Platform platform = Platform.get();
        if (platform != null) return platform.tickRate();
        DoubleSupplier test = testTickRate;
        return test == null ? 20.0 : test.getAsDouble();
    }
}
